// Stand-in for the AppLovin MAX SDK (not the vendor's code): unit conversion and the size type
// that MaxAdFormat.getAdaptiveSize answers.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {

    private AppLovinSdkUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static class Size {
        private final int height;

        public Size(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }
}
