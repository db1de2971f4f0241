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

    private static FeatureController featureControllerObj = null;
    private boolean initDone = false;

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

    public void init()
    {
        if (initDone)
        {
            return;
        }

        // Set before the calls below, so a call to init made while they run also returns at once.
        initDone = true;

        Leaderboard.getInstance().init();
        PuzzleMaster.getInstance().init();
    }

    public void onPause()
    {
        AdCaching.getInstance().saveData();
        Leaderboard.getInstance().saveData();
    }
}
