/*
 * Looks up one level's data string and hands it to the platform layer, or flags that level for
 * download when the lookup returns an empty string. The caller's current level is stored on User
 * first, and only when it is positive, so the tracking snapshot built afterwards reads the updated
 * value. Tracking fires whenever MainContentRuntimes allows it, whichever branch ran, and records
 * both level numbers and the level list of each status.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User

internal suspend fun fetchLevelDataAsString(curLevelNum: Int, levelNumber: Int)
{
    try
    {
        if( curLevelNum > 0 ){
            User.setPuzzleLevelNum(curLevelNum);
        }
        val data = MainContent.getLevelData(levelNumber);

        if( Util.shouldLog() ) {
            platformLog("MireVikSDK: Kmp: MainContent: fetchLevelDataAsString: sending level to game: $levelNumber $data");
        }

        if( data.length > 0 ) {
            CoroutineManager.platform.sendMainContentLevelAsString(data);
        }
        else{
            MainContent.markLevelForDownload(levelNumber, true);
        }
        if( MainContentRuntimes.shouldFireTracking() ) {
            val ts = TrackerShared();
            ts.parent = "feature";
            ts.s1 = "main_content";
            ts.s2 = "level_not_present_in_app";
            ts.s3 = MainContent.curContentVersion;
            // Packs both inputs as target_current; for example, levelNumber 12 with curLevelNum 11
            // gives "12_11".
            ts.s4 = "${levelNumber}_${curLevelNum}";
            ts.s5 = User.puzzleLevelNum.toString();
            ts.s6 = MainContent.getLevelsWithStatus(LevelStatus.DOWNLOAD, true).toList().joinToString("_");
            ts.s7 = MainContent.getLevelsWithStatus(LevelStatus.READY, true).toList().joinToString("_");
            ts.s8 = MainContent.getLevelsWithStatus(LevelStatus.COMPLETED, true).toList().joinToString("_");
            ts.s10 = data;
            TrackController.updateInPendingTracking(ts.getString());
        }
    }catch (e: Exception){
    }
}
