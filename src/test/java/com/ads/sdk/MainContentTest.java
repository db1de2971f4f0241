package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * A returning player, whose runtimes and experiments (main_content variant 1) are cached from
 * an earlier session, so main content starts with the SDK. The Kotlin ticker downloads
 * var1/content.json on its first pass and the level zips on its next 20-tick pass, unpacked under
 * app_main_content/level_N/; the game gets each ready level as N|ld|paths, again after a level
 * completion and on fetchLevelData, but not once its files are gone.
 */
@RunWith(RobolectricTestRunner.class)
public class MainContentTest {
    @Test
    public void levelsDownloadUnpackAndReachTheGame() throws Exception {
        File sdkDir = new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "adsSDK");
        sdkDir.mkdirs();
        Files.copy(Paths.get("stubs/server/data/cdn.example/misc_web_server/runtimes/prod/0/appGuruz/2004/config.json"),
                new File(sdkDir, "runtime_data.json").toPath());
        // name:version:timestamp:offCodeVersions:weights:chosenVariant:hash:distributions:onFlag
        Files.write(new File(sdkDir, "exp_data.json").toPath(),
                "{\"version\":\"1\",\"userExp\":\"main_content:1:20261201::0_100:1:0:1=0:1\"}".getBytes());
        GameHost host = new GameHost();
        host.start();

        assertEquals("sendMainContentVariantUserStatus[true]", host.waitFor("sendMainContentVariantUserStatus", 10));
        String level1 = "1|moves_20|level_1/level.json:level_1/notes.txt";
        String level2 = "2|moves_25|level_2/level.json:level_2/notes.txt";
        // Levels 1 and 2 download together (at most two at a time), each sent as it is unpacked.
        for (int i = 0; i < 200 && !host.calls.containsAll(Arrays.asList(sent(level1), sent(level2))); i++)
            host.run(Duration.ofMillis(200));
        assertTrue(host.calls.toString(), host.calls.containsAll(Arrays.asList(sent(level1), sent(level2))));
        String path = (String) GameHost.call("impl.content.MainContent.getDownloadedPathForAssets", Collections.emptyList());
        assertTrue(path, path.endsWith("/app_main_content") && new File(path, "level_1/level.json").isFile());

        host.calls.clear();
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelStart 1");
        host.step("puzzleLevel.PuzzleLevelBridge.onLevelComplete 1 30");
        String next = host.waitFor("sendMainContentLevelAsString", 5);
        assertTrue(next, next.startsWith(sent(level2).replace("]", "")));
        host.calls.clear();
        host.step("impl.content.MainContent.fetchLevelData 2 2");
        assertEquals(sent(level2), host.waitFor("sendMainContentLevelAsString", 5));

        // A ready level whose files are gone is not served (it is queued for download again).
        deleteTree(new File(path, "level_2"));
        host.calls.clear();
        host.step("impl.content.MainContent.fetchLevelData 2 2");
        assertEquals(null, host.waitFor("sendMainContentLevelAsString", 1));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        assertTrue(file.delete());
    }

    private static String sent(String level) {
        return "sendMainContentLevelAsString[" + level + "]";
    }
}
