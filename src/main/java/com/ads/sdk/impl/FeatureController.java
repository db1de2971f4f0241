package com.ads.sdk.impl;

import com.ads.sdk.ads.mediation.features.adCaching.AdCaching;
import com.ads.sdk.impl.leaderboard.Leaderboard;
import com.ads.sdk.impl.puzzleMaster.PuzzleMaster;

/**
 * Keeps one shared instance that starts the leaderboard and puzzle features and saves feature data
 * when the app pauses.
 */
public class FeatureController
{
    private FeatureController()
    {
    }

    private static volatile FeatureController featureControllerObj = null;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance.
     */
    public static FeatureController getInstance()
    {
        if (featureControllerObj == null)
        {
            synchronized (FeatureController.class)
            {
                if (featureControllerObj == null)
                {
                    featureControllerObj = new FeatureController();
                }
            }
        }

        return featureControllerObj;
    }

    /**
     * Called at init and again after each config download: each feature's own init runs once it
     * succeeds and retries while its experiment or runtime is missing.
     */
    public void init()
    {
        Leaderboard.getInstance().init();
        PuzzleMaster.getInstance().init();
    }

    public void onPause()
    {
        AdCaching.getInstance().saveData();
        Leaderboard.getInstance().saveData();
    }
}
