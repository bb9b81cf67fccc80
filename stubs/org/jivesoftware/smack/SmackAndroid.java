/*
 * Stand-in for the Android build of Smack (not served). On the JVM, smack-core sets itself up
 * when the first connection is made and needs no DNS resolver for a given host and port, so
 * init() has nothing to do.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid sInstance = null;

    private SmackAndroid() {
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            sInstance = new SmackAndroid();
        }
        return sInstance;
    }
}
