/*
 * Builds the pipe-joined data string for one level, and returns an empty string whenever the
 * content isn't initialised, the level is unknown or not READY, or its named asset is missing.
 */
package com.mirevik.common.core.content.main

import com.mirevik.common.supplemental.platformLog

internal suspend fun levelDataString(levelNumber: Int) : String{
    if( !MainContent.initDone ){
        return "";
    }

    if( !MainContent.levelsInfo.containsKey(levelNumber) || MainContent.levelsInfo.get(levelNumber) == null ){
        return "";
    }

    try{
        val levelInfo = MainContent.levelsInfo.get(levelNumber)!!;

        if( levelInfo.status != LevelStatus.READY){
            return "";
        }

        val assetExists = MainContent.assetsExist(levelInfo.asset);
        // An empty asset name skips the file check, so level 5 with no asset yields its ld value
        // between "5|" and a trailing "|".
        if( !assetExists && levelInfo.asset.count() != 0 ){
            return "";
        }

        return "$levelNumber|${levelInfo.ld}|${levelInfo.asset}";
    }catch (e: Exception){
        platformLog("MireVikSDK: Kmp: MainContent: getLevelData: exception: $e");
    }

    return "";

}
