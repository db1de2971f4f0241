/*
 * Sends two metric batches through the historic data bridge after SDK init, then opens historic.db
 * read-only and compares the game_metrics, session and user_state rows as strings through rows.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ads.sdk.supplemental.historicData.CgSdkHistoricDataBridge;
import com.ads.sdk.supplemental.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The game's metric batches land in historic.db beside the session and user state; a malformed batch is refused. */
@RunWith(RobolectricTestRunner.class)
public class HistoricDataTest {
    @Test
    public void metricBatchBecomesRowsAndABadBatchIsRefused() throws Exception {
        GameHost host = new GameHost();
        host.start();
        host.waitFor("onMireVikSDKInitialized", 10); // Kotlin init, historic database open

        // Metrics are split on ';' and fields on '^'; field index 6 holds d1, here 25 for
        // coins_earned and 1 for hint_used.
        CgSdkHistoricDataBridge.getInstance().trackGameMetric("coins_earned^shop^^^^^25^^^^^^^^^;hint_used^level^^^^^1^^^^^^^^^");
        // A non-numeric d1 refuses the whole batch, the good metric in it too.
        CgSdkHistoricDataBridge.getInstance().trackGameMetric("gems^shop^^^^^1^^^^^^^^^;gems^shop^^^^^many^^^^^^^^^");
        host.run(Duration.ofSeconds(2));

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(host.game.getDatabasePath("historic.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            // Each row reads metric|s1|d1|session_num; d1 comes back as 25.0 because it is stored
            // as a real number, and ORDER BY rowid keeps insertion order.
            assertEquals(List.of("coins_earned|shop|25.0|1", "hint_used|level|1.0|1"),
                    rows(db, "SELECT metric || '|' || s1 || '|' || d1 || '|' || session_num FROM game_metrics ORDER BY rowid"));
            assertEquals(List.of("1"), rows(db, "SELECT session_num FROM session"));
            // install_tl must equal the Java user's install timestamp.
            assertEquals(List.of("" + User.getInstance().userData.installTimestamp), rows(db, "SELECT install_tl FROM user_state"));
        }
    }

    /**
     * Returns the first column of every row as a string, and an empty list when the query matches
     * nothing.
     */
    static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }
}
