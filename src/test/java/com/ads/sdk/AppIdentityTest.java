package com.ads.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK runs on the app's own identity: every job's gid, build and URLs come from it. */
@RunWith(RobolectricTestRunner.class)
public class AppIdentityTest {
    @Test
    public void runsAsTheAppFromItsManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("com.dravorio.merge.games", app.getPackageName());
        assertEquals(97L, info.getLongVersionCode());
    }
}
