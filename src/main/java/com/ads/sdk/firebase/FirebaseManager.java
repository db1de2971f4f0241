/*
 * Wraps Firebase Analytics. getInstance creates the singleton and, if an activity exists at that
 * moment, the static FirebaseAnalytics handle; each other method returns early while that handle
 * is null. Events carry either the shared id parameters or a USD value, and setUserId forwards the
 * stored user id. fetchFirebaseAppInstanceId stores the app instance id once and retries on the
 * main looper with growing delays until a valid id is stored.
 */
package com.ads.sdk.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ads.sdk.SdkManager;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.user.User;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.TimeUnit;

public class FirebaseManager
{
	private static FirebaseAnalytics firebaseAnalytics;
	private static volatile FirebaseManager firebaseManager = null;
	/**
	 * Counts failed fetch attempts and sets the retry delay exponent; nothing in this class resets
	 * it.
	 */
	int firebaseAppInstanceIdFetchRetryCounter = 0;


	private FirebaseManager()
	{
	}


	public static FirebaseManager getInstance()
	{
		if (firebaseManager == null)
		{
			synchronized (FirebaseManager.class)
			{
				if (firebaseManager == null)
				{
					firebaseManager = new FirebaseManager();


					Activity activity = SdkManager.getInstance().appActivity;


					// The instance is kept even when the handle is not created, and later
					// getInstance calls skip this block, so the handle stays null.
					if(activity != null)
					{
						firebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
					}
				}
			}
		}
		return firebaseManager;
	}


	public void setUserId()
	{
		if(firebaseAnalytics == null)
		{
			return;
		}


		String userId = User.getInstance().userData.userId;
		// With no valid user id, Firebase keeps whatever user id it had before.
		if(!Util.isValidString(userId))
		{
			return;
		}


		firebaseAnalytics.setUserId(userId);
	}


	public void fireEvent(String eventName)
	{
		Activity activity = SdkManager.getInstance().appActivity;


		if(activity == null)
		{
			return;
		}


		if(firebaseAnalytics == null)
		{
			return;
		}


		if(!Util.isValidString(eventName))
		{
			return;
		}


		Bundle parameters = new Bundle();


		parameters.putString("rid",	User.getInstance().userData.userId);
		parameters.putInt("gid", Constants.GetGameId());
		parameters.putInt("cli", 0);
		parameters.putInt("b", Util.getBuildNumber(SdkManager.getInstance().appActivity));
		parameters.putString("cn", Constants.GetCompanyName());


		firebaseAnalytics.logEvent(eventName, parameters);
	}


	public void fireEvent(String eventName, double revInDollars)
	{
		Activity activity = SdkManager.getInstance().appActivity;


		if(activity == null)
		{
			return;
		}


		// Unlike the other fireEvent, failures here are caught and logged instead of thrown to the
		// caller.
		try
		{
			if(firebaseAnalytics == null)
			{
				return;
			}


			if(!Util.isValidString(eventName))
			{
				return;
			}


			Logger.d("MireVikSDK", "FirebaseManager: fireEvent: " + eventName + " " + revInDollars);


			Bundle parameters = new Bundle();


			// value and currency are the standard Firebase parameter keys for revenue on an event.
			parameters.putDouble("value", revInDollars);
			parameters.putString("currency", "USD");


			firebaseAnalytics.logEvent(eventName, parameters);
		}
		catch (Exception exception)
		{
			Logger.d("MireVikSDK", "FirebaseManager: fireEvent: exception: " + exception);
		}
	}


	public void fetchFirebaseAppInstanceId()
	{
		// An id is already stored, so nothing is fetched, which also ends any retry chain.
		if(Util.isValidString(com.mirevik.common.supplemental.user.User.INSTANCE.getFirebaseAppInstanceId()))
		{
			return;
		}


		if(firebaseAnalytics == null)
		{
			return;
		}


		firebaseAnalytics.getAppInstanceId().addOnCompleteListener(task ->
		{
			// A failed task and an empty result both schedule a retry.
			if(!task.isSuccessful())
			{
				retryFetchFirebaseAppInstanceId();
				return;
			}


			String appInstanceId = task.getResult();
			if(!Util.isValidString(appInstanceId))
			{
				retryFetchFirebaseAppInstanceId();
				return;
			}


			// Stored only after a valid result; no further retry is scheduled.
			com.mirevik.common.supplemental.user.User.INSTANCE.setFirebaseAppInstanceId(appInstanceId);
		});
	}


	private void retryFetchFirebaseAppInstanceId()
	{
		// Incremented before the delay is computed, so the first retry uses exponent 1 (2000 ms);
		// from the fifth on, min caps it at 32000 ms, and attempts are not limited.
		firebaseAppInstanceIdFetchRetryCounter++;


		// Exponential backoff: 2, 4, 8, 16, then 32 seconds between attempts
		long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0,
				Math.min(5, firebaseAppInstanceIdFetchRetryCounter)));


		// The retry re-enters fetchFirebaseAppInstanceId, which checks the stored id and the
		// handle again before fetching.
		new Handler(Looper.getMainLooper()).postDelayed(this::fetchFirebaseAppInstanceId, delayMillis);
	}

}
