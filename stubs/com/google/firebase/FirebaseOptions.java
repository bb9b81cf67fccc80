/* Stand-in for Firebase (not served): an app's ids. */
package com.google.firebase;

public final class FirebaseOptions {

    private final String mApplicationId;
    private final String mGcmSenderId;

    private FirebaseOptions(String applicationId, String gcmSenderId) {
        mApplicationId = applicationId;
        mGcmSenderId = gcmSenderId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getGcmSenderId() {
        return mGcmSenderId;
    }

    public static final class Builder {
        private String mApplicationId;
        private String mGcmSenderId;

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            mGcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(mApplicationId, mGcmSenderId);
        }
    }
}
