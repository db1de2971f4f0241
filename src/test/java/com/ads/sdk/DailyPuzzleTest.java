package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.TimeZone;

/**
 * The daily puzzle is "" until the daily puzzles arrive (nothing cached on a fresh install); then the entry of the
 * player's `daily_puzzle` variant section (var1: difficulty 2) for today as k=v:k=v. The flag picks
 * the day: true = today in UTC, false = today on the device (a zone chosen so the two differ now).
 */
@RunWith(RobolectricTestRunner.class)
public class DailyPuzzleTest {
    @Test
    public void todaysPuzzleOnceDownloaded() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(ZonedDateTime.now(ZoneOffset.UTC).getHour() < 12 ? "Etc/GMT+12" : "Etc/GMT-14"));
        String utcDay = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
        String deviceDay = LocalDate.now(ZoneId.systemDefault()).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertNotEquals(utcDay, deviceDay);
        GameHost host = new GameHost();
        host.start();
        assertEquals("", dailyPuzzle(false));
        assertNotNull(host.waitFor("onGameTrackingFractionsReceived", 25));
        String puzzle = dailyPuzzle(false);
        for (int i = 0; i < 50 && puzzle.isEmpty(); i++, puzzle = dailyPuzzle(false)) host.run(Duration.ofMillis(200));
        assertTrue(puzzle, puzzle.matches("puzzle_id=dp_" + deviceDay + ":difficulty=2:seed=\\d+"));
        assertTrue(dailyPuzzle(true).matches("puzzle_id=dp_" + utcDay + ":difficulty=2:seed=\\d+"));
    }

    private static String dailyPuzzle(boolean useUTC) throws Exception {
        return (String) GameHost.call("impl.content.DailyPuzzle.getDailyPuzzleData", Collections.singletonList("" + useUTC));
    }
}
