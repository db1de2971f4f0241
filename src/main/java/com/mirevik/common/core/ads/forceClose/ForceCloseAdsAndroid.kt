package com.mirevik.common.core.ads.forceClose

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.mirevik.common.supplemental.UtilAndroid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android side of the force close. The ad SDK shows a full-screen ad in an Activity of its own
 * above the game's, so the showing ad is the resumed Activity that is not the game's.
 *
 * The lifecycle callbacks are registered when the object is first touched, which must happen
 * after UtilAndroid.setActivity and before an ad Activity resumes (see [initialise]).
 */
object ForceCloseAdsAndroid {

    // The Activity resumed last, null once it pauses. Written by the callbacks and read in
    // forceCloseAd, both on the main thread.
    private var resumedActivity: Activity? = null

    init {
        (UtilAndroid.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) { resumedActivity = activity }
                override fun onActivityPaused(activity: Activity) { if (resumedActivity === activity) resumedActivity = null }
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            }
        )
    }

    /**
     * Touches the object so that its init registers the lifecycle callbacks.
     */
    fun initialise() {}

    /**
     * Finishes the showing ad Activity. True only when an ad was showing and is now finishing.
     */
    suspend fun forceCloseAd(): Boolean = withContext(Dispatchers.Main) {
        val ad = resumedActivity
        if (ad == null || ad === UtilAndroid.activity || ad.isFinishing) return@withContext false
        ad.finish()
        ad.isFinishing
    }
}
