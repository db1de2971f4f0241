package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.user.User;
import com.mirevik.common.supplemental.CoroutineManager;
import com.mirevik.common.supplemental.diskIO.PrefManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * onPause writes the Java and Kotlin state; the loaders that a second start runs read it back.
 * The SDK's singletons start once per JVM, so the second start is the code's own loaders run again
 * over the files the pause wrote: a new Java User and HistoricData (their private constructors,
 * as a new process would make them), and the Kotlin file manager and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void pauseWritesStateThatTheNextStartReadsBack() throws Exception {
        GameHost host = new GameHost();
        host.start();
        host.waitFor("onMireVikSDKInitialized", 10);
        host.run(Duration.ofSeconds(3));
        host.step("pause");
        host.run(Duration.ofSeconds(2));

        File data = host.game.getFilesDir().getParentFile();
        JSONObject javaUser = new JSONObject(new String(Files.readAllBytes(new File(data, "adsSDK/user_data.json").toPath())));
        String userId = User.getInstance().userData.userId;
        assertEquals(userId, javaUser.getString("userId"));
        assertEquals(1, javaUser.getInt("sn_life"));
        long today = Util.getMidnightTimestamp();
        int sessionTime = new JSONObject(new String(Files.readAllBytes(new File(data, "adsSDK/historic_ad_user_data.json").toPath())))
                .getJSONObject("sessTimeDay").getJSONArray("" + today).getInt(0);
        assertTrue(sessionTime >= 3);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.game.getDatabasePath("historic.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT session_num, session_time FROM session", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertTrue(c.getInt(1) >= 3);
        }

        // The second start: Java loaders over the written files.
        User user2 = newInstance(User.class);
        user2.initialise(host.game);
        assertEquals(userId, user2.userData.userId);
        assertEquals(2, user2.userData.sessionNumLifeTime);
        assertEquals(2, user2.userData.sessionNumOfTheDay);
        assertFalse(user2.isFreshInstall());
        // In the next process this User is the one User.getInstance() answers; HistoricData reads it.
        java.lang.reflect.Field single = User.class.getDeclaredField("user");
        single.setAccessible(true);
        single.set(null, user2);
        HistoricData historic2 = newInstance(HistoricData.class);
        historic2.initialise(host.game).get();
        assertEquals(sessionTime, historic2.getSessionTimeDataForDuration(today, today));

        // Kotlin: user.json through the Kotlin file manager, session counters from its preferences.
        com.mirevik.common.supplemental.user.UserData kotlinUser = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, cont) -> CoroutineManager.INSTANCE.getFileManager().readJson("user.json",
                        com.mirevik.common.supplemental.user.UserData.Companion.serializer(), cont));
        assertEquals(User.getInstance().userData.trackingFraction, kotlinUser.getTrackingFraction());
        assertEquals(1, PrefManager.INSTANCE.getCgsdk_session_num());
        assertTrue(PrefManager.INSTANCE.getCgsdk_session_last_pause_time() > 0);
    }

    static <T> T newInstance(Class<T> cls) throws Exception {
        Constructor<T> c = cls.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }
}
