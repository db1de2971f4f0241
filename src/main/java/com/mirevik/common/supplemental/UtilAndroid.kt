package com.mirevik.common.supplemental

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.provider.Settings
import com.ads.sdk.supplemental.Util
import com.mirevik.common.core.ads.forceClose.ForceCloseAdsAndroid
import com.mirevik.common.supplemental.diskIO.JsonFileManagerProvider
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds the game's activity and the application context (set by SdkManager before anything else),
 * and the Android helpers AndroidPlatform reads, handing on to the Java Util where it has them.
 */
object UtilAndroid {
    var activity: Activity? = null
        private set

    var applicationContext: Context? = null
        private set

    fun setActivity(activity: Activity) {
        this.activity = activity
        applicationContext = activity.applicationContext
        // Watches the activities from here on, so a full-screen ad's activity can be force-closed.
        ForceCloseAdsAndroid.initialise()
        JsonFileManagerProvider.init(activity.applicationContext)
    }

    fun getApplicationPackageName(): String = activity?.let { Util.getApplicationPackageName(it) } ?: ""

    fun getBuildNumber(): Int = activity?.let { Util.getBuildNumber(it) } ?: 0

    fun getCurrentTimeStamp(): Long = Util.getCurrentTimeStamp()

    fun getCurrentTimeStampMs(): Long = Util.getCurrentTimeStampMs()

    fun getUTCOffsetInSeconds(): Int = Util.getUTCOffsetInSeconds()

    fun getMidnightTimestamp(): Long = Util.getMidnightTimestamp()

    fun getMidnightTimestamp(timestamp: Long): Long = Util.getMidnightTimestamp(timestamp)

    fun getHourStartTimestamp(timestamp: Long): Long = Util.getHourStartTimestamp(timestamp)

    fun getDMinusNDaysMidnightTimestamp(n: Int): Long = Util.getDMinusNDaysMidnightTimestamp(n)

    /** Today's date as yyyyMMdd, in UTC or in the device's zone. */
    fun getMidnightDateInYYYYMMDD(useUTC: Boolean): String {
        val format = SimpleDateFormat("yyyyMMdd", Locale.US)
        if (useUTC) format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    /** At most two decimals, as the Java TrackerShared writes d values. */
    fun formatDouble(value: Double): String = DecimalFormat("0.##", DecimalFormatSymbols(Locale.US)).format(value)

    @SuppressLint("HardwareIds")
    fun getDeviceId(): String? = applicationContext?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }

    fun sha256Hex(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
}
