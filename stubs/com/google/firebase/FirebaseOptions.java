/* Stand-in for Firebase (not served): the options an app is made with; the stand-in keeps none of its ids. */
package com.google.firebase;

public final class FirebaseOptions {

    private FirebaseOptions() {
    }

    public static final class Builder {

        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
