package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the OneSignal push SDK, which no registry serves as a jar here.
 * It has only the members that the app calls, and does nothing.
 */
public final class OneSignal {
    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void init(Context context, String googleProjectNumber, String oneSignalAppId) {
    }

    public static final class Builder {
        public void init() {
        }
    }
}
