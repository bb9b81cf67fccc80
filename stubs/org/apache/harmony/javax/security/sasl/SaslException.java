/* Stand-in for the Android build of Smack (not served): its SASL exception, an IOException as in javax.security.sasl. */
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {

    public SaslException(String message) {
        super(message);
    }
}
