/*
 * Keeps one process-wide user record: it is loaded from a JSON file in app storage, updated for
 * the current session and written back. initialise must run first. It reads the file, or creates a
 * fresh identity when the file is empty. It then recomputes the per-day and lifetime session
 * counters, pushes the record to the shared library's User singleton and to the Firebase and
 * Adjust bridges, and saves. The fields live in one UserData object read by both this class and
 * its UserDataV1 overrides. saveData and checkAndCorrectInstallTimestamp do nothing until
 * initialisation has started.
 */
package com.ads.sdk.supplemental.user;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.firebase.FirebaseManager;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.diskIOManager.FileOperations;
import com.mirevik.common.supplemental.user.UserDataV1;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public class User extends com.mirevik.common.supplemental.user.UserDataV1
{
	private final static String  fileName = "user_data.json";
	private static           User        user   = null;
	public final             UserData    userData;
	/**
	 * Set by loadData only when the stored file is empty; unlike the isFreshInstall() method, it
	 * is not derived from the session counters.
	 */
	public                   boolean     isFreshInstall = false;
	/**
	 * Guards against repeated initialisation and gates saveData and
	 * checkAndCorrectInstallTimestamp.
	 */
	private                  boolean     initDone = false;

	private User()
	{
		userData = new UserData();
	}

	/**
	 * Lazily creates the single instance on first call, so every caller shares the same UserData.
	 */
	public static User getInstance()
	{
		if(null == user)
		{
			user = new User();
		}

		return user;
	}

	public void initialise(Activity activity)
	{
		if(initDone)
		{
			return;
		}

		// Set before loading so that the saveData call below passes its initDone check.
		initDone = true;

		// False when there is no activity or no saved file, which forces updateSessionInfo to
		// start a new day.
		boolean sessionData = loadData(activity);
		updateSessionInfo(sessionData);
		saveData(activity);

		Logger.d("MireVikSDK", "User: Native: initialise: " + userData.userId);
	}

	private void updateSessionInfo(boolean sessionData)
	{
		boolean isFirstSessionForDay = true;
		long installTimestamp = Util.getMidnightTimestamp(userData.installTimestamp);
		// Whole days elapsed since the install day, counted midnight to midnight
		int numDays = (int)((Util.getMidnightTimestamp() - installTimestamp) / 86400L);
		// A same-day session continues the count only for a record read from disk, e.g. stored
		// calendarDay 3, numDays 3 and sessionNumOfTheDay 2 becomes 3; any other case resets to
		// session 1 and reports a DAU event.
		if(userData.calendarDay == numDays && sessionData)
		{
			isFirstSessionForDay = false;
			userData.firstSessionOfDay = false;
			userData.sessionNumOfTheDay++;
		}
		else
		{
			userData.firstSessionOfDay = true;
			userData.sessionNumOfTheDay = 1;
			userData.calendarDay = numDays;
			String token = AdjustConstants.getBaseEventTokenForApp("dau");
			if(null != token)
			{
				AdjustBridge.getInstance().triggerDauEvent(token);
			}
		}

		// The lifetime count rises on every initialisation, so a fresh install ends at 1.
		userData.sessionNumLifeTime++;

		com.mirevik.common.supplemental.user.User.INSTANCE.updateSessionInfo(isFirstSessionForDay);
		com.mirevik.common.supplemental.user.User.INSTANCE.setUserDataV1(User.getInstance());
		FirebaseManager.getInstance().setUserId();
		AdjustBridge.getInstance().checkAndFireAdjustIdsTracking();
	}

	/**
	 * True only on the very first session, when updateSessionInfo has just set all three counters
	 * to their first-session values after a fresh install.
	 */
	public boolean isFreshInstall() { return (userData.firstSessionOfDay && userData.sessionNumLifeTime == 1 && userData.sessionNumOfTheDay == 1); }

	private boolean loadData(Activity activity)
	{
		if(null == activity)
		{
			return false;
		}

		try
		{
			String userDataString = FileOperations.readFile(activity, fileName);
			if(userDataString.isEmpty())
			{
				isFreshInstall = true;
				userData.userId = generateUserId();
				userData.installTimestamp = Util.getCurrentTimeStamp();
				userData.trackingFraction = generateUserTrackingFraction();
				com.mirevik.common.supplemental.user.User.INSTANCE.setTrackingFraction(userData.trackingFraction);
				String token = AdjustConstants.getBaseEventTokenForApp("install");
				if(null != token)
				{
					AdjustBridge.getInstance().triggerEvent(token);
				}

				return false;
			}

			// A parse failure is caught below and still returns true, keeping whatever fields were
			// already set.
			JSONObject json = new JSONObject(userDataString);
			userData.parseJson(json);

			// -1 is the UserData default when the file has no tracking fraction, so one is
			// generated and shared; otherwise the stored value is copied to the shared singleton
			// only if the singleton has none.
			if(userData.trackingFraction == -1)
			{
				userData.trackingFraction = generateUserTrackingFraction();
				com.mirevik.common.supplemental.user.User.INSTANCE.setTrackingFraction(userData.trackingFraction);
			}
			else if(com.mirevik.common.supplemental.user.User.INSTANCE.getTrackingFraction() == -1)
			{
				com.mirevik.common.supplemental.user.User.INSTANCE.setTrackingFraction(userData.trackingFraction);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}

	public void saveData(Activity activity)
	{
		if(initDone && null != activity)
		{
			// The JSON is built when the runnable runs, so it captures the fields at write time,
			// not at call time.
			Runnable runnable = () -> FileOperations.writeFile(activity, fileName, userData.toJson().toString());

			// Writes from the main thread go to the common async pool; other threads write
			// synchronously.
			if(Util.isMainThread())
			{
				CompletableFuture.runAsync(runnable);
			}
			else
			{
				runnable.run();
			}
		}
	}

	private String generateUserId()
	{
		int rndNumber = Util.getRandomIntInRange(0, 916132801, true);
		int timeNumber = Util.getRandomIntInRange(0, 14776349, true);

		// Two random integers, each converted by Util.fromBase10, joined with a hyphen.
		return Util.fromBase10(rndNumber) + "-" + Util.fromBase10(timeNumber);
	}

	private int generateUserTrackingFraction()
	{
		return Util.getRandomIntInRange(1, 100, true);
	}

	public void checkAndCorrectInstallTimestamp(long installTimeFromApp)
	{
		if(initDone)
		{
			Log.d("MireVikSDK", "User: Native: checkAndCorrectInstallTimestamp: installTimeFromApp: " + installTimeFromApp);

			// Applies only for game id 2004 and when both timestamps are set, and the install time
			// can only move earlier: stored 1000 with app 900 gives 900, while app 1100 leaves
			// 1000. The change is not saved here.
			if(Constants.GetGameId() == 2004 && getInstance().userData.installTimestamp > 0L && installTimeFromApp > 0L)
			{
				if(installTimeFromApp < getInstance().userData.installTimestamp)
				{
					getInstance().userData.installTimestamp = installTimeFromApp;
				}
			}
		}
	}

	/**
	 * These overrides expose UserData fields through the UserDataV1 interface; setPuzzleLevelNum
	 * changes memory only, until the next saveData.
	 */
	@Override
	public String userId() { return userData.userId; }

	@Override
	public int calendarDay() { return userData.calendarDay; }

	@Override
	public boolean firstSessionOfDay() { return userData.firstSessionOfDay; }

	@Override
	public int sessionNumOfTheDay() { return userData.sessionNumOfTheDay; }

	@Override
	public int sessionNumLifeTime() { return userData.sessionNumLifeTime; }

	@Override
	public int puzzleLevelNum() { return userData.puzzleLevelNum; }

	@Override
	public long installTimestamp() { return userData.installTimestamp; }

	@Override
	public void setPuzzleLevelNum(int puzzleLevelNum) { userData.puzzleLevelNum = puzzleLevelNum; }
}
