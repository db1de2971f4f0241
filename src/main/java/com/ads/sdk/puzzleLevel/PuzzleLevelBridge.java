/*
 * Single entry point that the game calls on level start, completion, failure and power-up use.
 * Each call fans out to the SDK's modules: it sets the user's current level, updates ad-tracker
 * counters and historic data, notifies game content and progress-based event modules, and sends
 * Adjust events. Every method does nothing until mediation reports init done, and calls made
 * earlier are dropped, not queued. An Adjust event is sent only when its token lookup returns
 * non-null.
 */
package com.ads.sdk.puzzleLevel;

import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.model.trackings.AdsTracker;
import com.ads.sdk.impl.leaderboard.Leaderboard;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.mirevik.common.core.content.main.MainContent;
import com.mirevik.common.core.growth.events.runtimeBased.RuntimeBasedEvents;
import com.mirevik.common.core.growth.events.web2App.Web2AppEvents;
import com.mirevik.common.supplemental.user.User;

public class PuzzleLevelBridge {
    private static PuzzleLevelBridge puzzleLevelBridge = null;

    private PuzzleLevelBridge() {}

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PuzzleLevelBridge getInstance() {
        if (puzzleLevelBridge == null) {
            puzzleLevelBridge = new PuzzleLevelBridge();
        }
        return puzzleLevelBridge;
    }

    public void onLevelStart(final int level) {
        if (Mediation.getInstance().getInitDone()) {
            // A failure while setting the level is only logged, so counters, content handlers and
            // events below still run.
            try {
                User.INSTANCE.setPuzzleLevelNum(level);
            } catch (Exception e) {
                Log.e("MireVikSDK",
                        "PuzzleLevelBridge: onLevelStart: exception: " + e.getMessage());
            }
            AdsTracker.getInstance().incLevelStarts();

            // Send to game specific modules onLevelStart
            MainContent.INSTANCE.handleOnLevelStart(level);
            // The token is looked up by a fixed base event name and sent as a custom event.
            String token = AdjustConstants.getBaseEventTokenForApp("puzzle_start");
            if (token != null) {
                AdjustBridge.getInstance().triggerCustomEvent(token);
            }
        }
    }

    public void onLevelComplete(final int level, final int levelClearTime) {
        if (Mediation.getInstance().getInitDone()) {
            try {
                User.INSTANCE.setPuzzleLevelNum(level);
            } catch (Exception e) {
                Log.e("MireVikSDK",
                        "PuzzleLevelBridge: onLevelComplete: exception: " + e.getMessage());
            }
            // Clear time is stored before the clear counter is incremented; the score overload
            // does these two steps in the reverse order.
            HistoricData.getInstance().updatePuzzleLevelClearTime(levelClearTime);
            AdsTracker.getInstance().incLevelClears();

            // Send to game specific modules onLevelCompletion
            MainContent.INSTANCE.handleOnLevelCompletion(level);
            // Progress-based event modules update only after game content has handled the
            // completion.
            RuntimeBasedEvents.INSTANCE.updatePuzzleProgress();
            Web2AppEvents.INSTANCE.updatePuzzleProgress();
            // The level is turned into text, so level 7 looks up "7"; this per-level event uses
            // triggerEvent, while the shared "puzzle_clear" event below uses triggerCustomEvent.
            String token = AdjustConstants.getLevelCompleteEventTokenForApp("" + level);
            if (token != null) {
                AdjustBridge.getInstance().triggerEvent(token);
            }
            String levelEventToken = AdjustConstants.getBaseEventTokenForApp("puzzle_clear");
            if (levelEventToken != null) {
                AdjustBridge.getInstance().triggerCustomEvent(levelEventToken);
            }
        }
    }

    /**
     * Same flow as the two-argument overload, plus recording the score in historic data and the
     * leaderboard.
     */
    public void onLevelComplete(final int level, final int levelClearTime, final int score) {
        // For game id 2004 the score is dropped and the two-argument overload runs, which applies
        // its own init check; this test runs before the init gate.
        if (Constants.GetGameId() == 2004) {
            // This game skips the leaderboard update
            onLevelComplete(level, levelClearTime);
            return;
        }
        if (Mediation.getInstance().getInitDone()) {
            try {
                User.INSTANCE.setPuzzleLevelNum(level);
            } catch (Exception e) {
                Log.e("MireVikSDK",
                        "PuzzleLevelBridge: onLevelComplete: exception: " + e.getMessage());
            }
            AdsTracker.getInstance().incLevelClears();
            HistoricData.getInstance().updatePuzzleLevelClearTime(levelClearTime);
            // The score is stored in historic data before the leaderboard is updated with the same
            // value.
            HistoricData.getInstance().updateGameActionForLB(score);
            Leaderboard.getInstance().updateUserProgressInLeaderboard(score);

            // Send to game specific modules onLevelCompletion
            MainContent.INSTANCE.handleOnLevelCompletion(level);
            RuntimeBasedEvents.INSTANCE.updatePuzzleProgress();
            Web2AppEvents.INSTANCE.updatePuzzleProgress();
            // Both paths send the same per-level and "puzzle_clear" Adjust events.
            String token = AdjustConstants.getLevelCompleteEventTokenForApp("" + level);
            if (token != null) {
                AdjustBridge.getInstance().triggerEvent(token);
            }
            String levelEventToken = AdjustConstants.getBaseEventTokenForApp("puzzle_clear");
            if (levelEventToken != null) {
                AdjustBridge.getInstance().triggerCustomEvent(levelEventToken);
            }
        }
    }

    public void onLevelFail(final int level, final int failReason) {
        if (Mediation.getInstance().getInitDone()) {
            try {
                User.INSTANCE.setPuzzleLevelNum(level);
            } catch (Exception e) {
                Log.e("MireVikSDK",
                        "PuzzleLevelBridge: onLevelFail: exception: " + e.getMessage());
            }
            AdsTracker.getInstance().incLevelFails();
            String token = AdjustConstants.getBaseEventTokenForApp("puzzle_fail");
            if (token != null) {
                AdjustBridge.getInstance().triggerCustomEvent(token);
            }
        }
    }

    /**
     * The power-up name is used directly as the base event name, so only names with a configured
     * token produce an Adjust event; the user's level is not changed here.
     */
    public void onPowerUpUsed(String powerUp) {
        if (Mediation.getInstance().getInitDone()) {
            AdsTracker.getInstance().incHelpsUsed();
            String token = AdjustConstants.getBaseEventTokenForApp(powerUp);
            if (token != null) {
                AdjustBridge.getInstance().triggerCustomEvent(token);
            }
        }
    }
}
