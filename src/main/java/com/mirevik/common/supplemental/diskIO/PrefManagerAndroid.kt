package com.mirevik.common.supplemental.diskIO

import com.mirevik.common.supplemental.UtilAndroid
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings

object PrefManagerAndroid {
    /**
     * Without a context the name is ignored, so every caller shares one store.
     */
    internal fun provideSettings(name: String?): Settings {
        // Without an application context fall back to the default settings
        val ctx = (UtilAndroid.applicationContext ?: return Settings())
        return SharedPreferencesSettings.Factory(ctx).create(name)
    }
}
