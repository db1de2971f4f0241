/*
 * Runs after a level is finished: it marks the level completed, frees storage held by completed
 * levels well behind the player, and pushes the next ready levels to the platform layer as one
 * string. Pruning measures distance from User.puzzleLevelNum, not from the finished level. Data is
 * saved after the push, then a tracking snapshot lists each status group and the levels whose
 * deletion succeeded; any exception is logged and ends the run.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.CoroutineManager
import com.mirevik.common.supplemental.platformLog
import com.mirevik.common.supplemental.Util
import com.mirevik.common.supplemental.track.TrackController
import com.mirevik.common.supplemental.track.model.TrackerShared
import com.mirevik.common.supplemental.user.User

internal suspend fun handleOnLevelCompletion(levelNum: Int)
{
    try
    {
        // An unknown level number skips these three updates but still goes on to pruning and
        // sending.
        if( MainContent.levelsInfo.containsKey(levelNum) && MainContent.levelsInfo.get(levelNum) != null ){
            val levelInfo = MainContent.levelsInfo.get(levelNum)!!;
            levelInfo.status = LevelStatus.COMPLETED;
            MainContent.addLevelInStatusMap(LevelStatus.COMPLETED, levelNum);
            MainContent.levelIds.add(MainContent.levelsInfo.get(levelNum)!!.id);
        }

        val completed = MainContent.getLevelsWithStatus(LevelStatus.COMPLETED, true).toList();

        // With no positive stored level the cutoff below becomes -1, so no positive level number
        // is pruned.
        val curLevelToCheck = if( User.puzzleLevelNum > 0 ) User.puzzleLevelNum else 1;
        var memoryFreedLevels = "";

        for( level in completed)
        {
            //remove completed levels older than the two before the current one
            if( level < (curLevelToCheck - 2) ){

                if( Util.shouldLog() ) {
                    platformLog("MireVikSDK: Kmp: MainContent: handleOnLevelCompletion: delete called: $level");
                }

                // With puzzleLevelNum 10 the cutoff is 8, so completed level 7 is pruned while 8
                // and 9 stay. A completed level absent from levelsInfo makes this !! throw and
                // ends the run in the catch.
                val asset = MainContent.levelsInfo.get(level)!!.asset;
                if( MainContent.assetsExist(asset) ) {
                    if( MainContent.deleteLevel(level) ){
                        memoryFreedLevels = memoryFreedLevels + level + "_";
                    }
                }
                else{
                    MainContent.cleanupLevel(level);
                }
            }
        }

        //send whichever of the next three levels are ready, mark the others for download
        var levelsToUpdateInGame = "";
        for(i in 1..3){
            //get the ready levels
            val levelStr = MainContent.getLevelData(levelNum+i);
            // Finishing level 7 checks levels 8, 9 and 10, appending each non-empty string plus a
            // caret.
            if( levelStr.count() > 0){
                levelsToUpdateInGame = levelsToUpdateInGame + levelStr +"^";
            }
            else{
                MainContent.markLevelForDownload(levelNum + i, true);
            }
        }

        if( Util.shouldLog() ) {
            platformLog("MireVikSDK: Kmp: MainContent: handleOnLevelCompletion: sending level to game: $levelsToUpdateInGame");
        }

        // Trims the final caret; an empty string is still sent when none of the three levels was
        // ready.
        CoroutineManager.platform.sendMainContentLevelAsString( if(levelsToUpdateInGame.count() > 0) levelsToUpdateInGame.dropLast(1) else ""  );
        MainContent.saveData();

        if( MainContentRuntimes.shouldFireTracking() ) {

            val ts = TrackerShared();
            ts.parent = "feature";
            ts.s1 = "main_content";
            ts.s2 = "level_complete";
            ts.s3 = MainContent.curContentVersion;
            ts.s4 = levelNum.toString();
            ts.s5 = User.puzzleLevelNum.toString();
            ts.s6 = MainContent.getLevelsWithStatus(LevelStatus.DOWNLOAD, true).toList().joinToString("_");
            ts.s7 = MainContent.getLevelsWithStatus(LevelStatus.READY, true).toList().joinToString("_");
            ts.s8 = MainContent.getLevelsWithStatus(LevelStatus.COMPLETED, true).toList().joinToString("_");
            ts.s9 = if (memoryFreedLevels.count() > 0) memoryFreedLevels.dropLast(1) else "";
            TrackController.updateInPendingTracking(ts.getString());
        }

    }catch (e: Exception){
        platformLog("MireVikSDK: Kmp: MainContent: handleOnLevelCompletion: exception: $e");
    }
    return;
}
