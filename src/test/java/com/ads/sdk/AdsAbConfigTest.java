package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.mediation.MediationBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The rules of the ads A/B config saved by an earlier session (variant 1 of each ads_ab_infra experiment): a variant
 * that needs a newer build falls back to variant 0, an interstitial "d" list is capped at 3, and an empty list leaves
 * the static table in force.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAbConfigTest {

    @Test
    public void savedAbConfigPicksVariantWithBuildFallbackAndCaps() throws Exception {
        ForceCloseAdsTest.seedSavedConfigs("ads_ab_infra_bn:1:20261201::0_100:1:50:1=0_1_2:1;"
                + "ads_ab_infra_it:1:20261201::0_100:1:50:1=0_1_2:1;ads_ab_infra_rv:1:20261201::0_100:1:50:1=0_1_2:1");
        File cgsdk = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "cgsdk");
        cgsdk.mkdirs();
        Files.write(new File(cgsdk, "ads_ab_config.json").toPath(), ("{\"version\":\"1\",\"max\":{"
                + "\"bn\":[{\"b\":-1,\"d\":[\"ab_bn_v0\"]},{\"b\":200,\"d\":[\"ab_bn_v1\"]}],"
                + "\"it\":[{\"b\":-1,\"d\":[\"ab_it_v0\"]},{\"b\":97,\"d\":[\"ab_it_1\",\"ab_it_2\",\"ab_it_3\",\"ab_it_4\"]}],"
                + "\"rv\":[{\"b\":-1,\"d\":[\"ab_rv_v0\"]},{\"b\":97,\"d\":[]}]}}").getBytes());
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onAppOpenAdLoaded", 10));

        MediationBridge bridge = Mediation.getInstance().getMediationBridgeInstance();
        assertEquals("ab_bn_v0", bridge.getAdUnitForAdUnitName("banner_ad_1_max").getAdUnitId());
        assertEquals("ab_it_3", bridge.getAdUnitForAdUnitName("interstitial_ad_3_max").getAdUnitId());
        assertNull(bridge.getAdUnitForAdUnitName("interstitial_ad_4_max"));
        assertEquals("YOUR_AD_UNIT_ID_REWARDED_VIDEO_1", bridge.getAdUnitForAdUnitName("rewarded_video_ad_1_max").getAdUnitId());
    }
}
