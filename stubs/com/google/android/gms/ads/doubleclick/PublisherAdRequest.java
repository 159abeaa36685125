// Stand-in for the ad SDK's PublisherAdRequest, which no registry here serves: only the members the app calls.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    public static final class Builder {
        /**
         * The deviceId is ignored in this stub. The ad SDK's builder records it on the request.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
