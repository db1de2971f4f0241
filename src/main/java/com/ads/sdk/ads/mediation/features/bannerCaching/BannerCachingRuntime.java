/*
 * Holds the minimum cohort and the reload and refresh intervals for banner caching, starting from
 * built-in defaults. loadRuntimes picks a runtime entry by experiment variant, parses it as JSON
 * and overwrites the fields from its keys.
 */
package com.ads.sdk.ads.mediation.features.bannerCaching;

import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.runtime.Runtimes;

import org.json.JSONObject;

class BannerCachingRuntime {
    protected int minCohort = 14;
    protected int reloadInterval = 3;
    protected int refreshInterval = 5;

    protected boolean init(int expVarValue) {
        return loadRuntimes(expVarValue);
    }

    private boolean loadRuntimes(int expVarValue) {
        String varName = "bn_caching_var1";
        // Only 2 and 3 pick their own entries, and any other variant, such as 1 or 4, reads the
        // var1 entry.
        if (expVarValue == 2) {
            varName = "bn_caching_var2";
        } else if (expVarValue == 3) {
            varName = "bn_caching_var3";
        }

        String data = Runtimes.getInstance().getRuntimeData(varName);
        // A missing or empty entry returns false, and every field keeps its default.
        if (data == null || data.isEmpty()) {
            return false;
        }
        try {
            JSONObject jsonObj = new JSONObject(data);
            if (!Util.isValidJSONObject(jsonObj)) {
                return false;
            }

            // optString supplies the default text when a key is absent, and a JSON number such as
            // 14 comes back as "14", but a value like 14.5 makes parseInt throw.
            minCohort = Integer.parseInt(jsonObj.optString("mc", "14"));
            reloadInterval = Integer.parseInt(jsonObj.optString("rli", "3"));
            refreshInterval = Integer.parseInt(jsonObj.optString("rfi", "5"));

            Logger.d("MireVikSDK", "BnCaching: " +
                    "BnCachingRuntime: loadRuntimes: minCohort: " + minCohort);
            Logger.d("MireVikSDK", "BnCaching: " +
                    "BnCachingRuntime: loadRuntimes: reloadInterval: " + reloadInterval);
            Logger.d("MireVikSDK", "BnCaching: " +
                    "BnCachingRuntime: loadRuntimes: refreshInterval: " + refreshInterval);

        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure part way through leaves the fields assigned before it holding their
            // new values, even though false is returned.
            return false;
        }
        return true;
    }
}
