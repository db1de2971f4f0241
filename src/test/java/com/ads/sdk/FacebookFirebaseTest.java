package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The Facebook login is asked for and ends in cancel (nobody signs in here); the Firebase app-instance id is stored. */
@RunWith(RobolectricTestRunner.class)
public class FacebookFirebaseTest {
    @Test
    public void loginIsCancelledAndFirebaseIdIsStored() throws Exception {
        GameHost host = new GameHost();
        host.start();
        assertNotNull(host.waitFor("onMireVikSDKInitialized", 10));
        host.step("facebook.FacebookManager.loginToFacebook");
        host.run(Duration.ofSeconds(2));

        // The login reached Facebook with the profile and email permissions, and its cancel came back to the callback.
        List<String> facebook = ShadowLog.getLogsForTag("StandIn-Facebook").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(facebook.contains("logInWithReadPermissions [public_profile, email]"));
        assertTrue(facebook.contains("login cancelled, nobody signs in"));
        assertFalse((Boolean) GameHost.call("facebook.FacebookManager.isFacebookLoggedIn", java.util.Collections.emptyList()));
        com.mirevik.common.supplemental.user.User user = com.mirevik.common.supplemental.user.User.INSTANCE;
        assertEquals("", user.getFbId());
        // The id the Firebase stand-in hands out for this install.
        String id = RuntimeEnvironment.getApplication()
                .getSharedPreferences("standin_firebase_analytics", 0).getString("app_instance_id", null);
        assertTrue(id != null && id.matches("[0-9a-f]{32}"));
        assertEquals(id, user.getFirebaseAppInstanceId());
    }
}
