// Stand-in for the ad SDK's AdRequest, which no registry here serves: only the constant the app reads.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";
}
