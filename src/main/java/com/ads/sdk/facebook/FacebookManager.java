/*
 * Wraps the Facebook SDK around the app's current activity. init starts the SDK, activates
 * app-event logging and registers a login callback; a successful login fetches the user's id, name
 * and email through a Graph request and saves them on the common User. loginToFacebook starts a
 * read-permission login only when no unexpired token exists, and its result reaches the callback
 * only if the activity forwards results to handleOnActivityResult. fireEvent and fireAdRevEvent
 * log app events, one with a fixed set of id parameters and the other with a USD value.
 */
package com.ads.sdk.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ads.sdk.SdkManager;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;
import com.mirevik.common.supplemental.user.User;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookManager
{
	/**
	 * Created in init and shared by the login callback registration and handleOnActivityResult, so
	 * both use the same instance.
	 */
	private CallbackManager callbackManager;
	private static volatile FacebookManager facebookManager = null;


	private FacebookManager()
	{
	}


	/**
	 * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
	 * and the volatile field makes the built instance visible to other threads.
	 */
	public static FacebookManager getInstance()
	{
		if (facebookManager == null)
		{
			synchronized (FacebookManager.class)
			{
				if (facebookManager == null)
				{
					facebookManager = new FacebookManager();
				}
			}
		}
		return facebookManager;
	}


	public void init()
	{
		Activity activity = SdkManager.getInstance().appActivity;
		// Without an activity the SDK is not initialized and callbackManager stays null.
		if(activity == null)
		{
			return;
		}


		FacebookSdk.sdkInitialize(activity);


		callbackManager = CallbackManager.Factory.create();


		AppEventsLogger.activateApp(activity.getApplication());


		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				// Only a successful login fetches the profile; cancel and error do nothing.
				fetchUserInfo(loginResult.getAccessToken());
			}


			@Override
			public void onCancel()
			{
			}


			@Override
			public void onError(FacebookException exception)
			{
			}
		});
	}


	private void fetchUserInfo(AccessToken accessToken)
	{
		// A missing or expired token sends no request.
		if (accessToken == null || accessToken.isExpired())
		{
			return;
		}


		GraphRequest request = GraphRequest.newMeRequest(
				accessToken,
				(jsonObject, graphResponse) ->
				{
					// A null object means no usable response, so the stored user fields keep their
					// old values.
					if (jsonObject == null)
					{
						return;
					}


					// Missing fields fall back to empty strings, so a response without email saves
					// an empty email.
					String userId = jsonObject.optString("id", "");
					String userName = jsonObject.optString("name", "");
					String userEmail = jsonObject.optString("email", "");


					User.INSTANCE.setFbUserName(userName);
					User.INSTANCE.setFbEmail(userEmail);
					User.INSTANCE.setFbId(userId);
					// Saved after all three setters so the stored data holds the full set.
					User.INSTANCE.saveDataKmp();
				}
		);


		Bundle parameters = new Bundle();
		// Limits the response to the three fields the callback reads.
		parameters.putString("fields", "id,name,email");
		request.setParameters(parameters);
		// The callback runs later, so fetchUserInfo returns before any data is stored.
		request.executeAsync();
	}


	public boolean isFacebookLoggedIn()
	{
		AccessToken accessToken = AccessToken.getCurrentAccessToken();


		if (accessToken != null && !accessToken.isExpired())
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public void loginToFacebook()
	{
		final Activity activity = SdkManager.getInstance().appActivity;
		if(activity == null)
		{
			return;
		}


		boolean isLogin = isFacebookLoggedIn();


		// Already logged in: no login dialog opens and the profile is not fetched again.
		if(isLogin)
		{
			return;
		}


		// The login result arrives through handleOnActivityResult, which passes it to the callback
		// registered in init.
		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
	}


	public void handleOnActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i("MireVikSDK", "FacebookManager: handleOnActivityResult: called");


		// Requires init to have created callbackManager first.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}


	public void enableAdvertiserIdCollection()
	{
		FacebookSdk.setAdvertiserIDCollectionEnabled(true);
	}


	public void fireEvent(String eventName)
	{
		Activity activity = SdkManager.getInstance().appActivity;
		if(activity == null)
		{
			return;
		}


		if(!Util.isValidString(eventName))
		{
			return;
		}


		Bundle parameters = new Bundle();


		// Same five keys and values as FirebaseManager.fireEvent, so both backends get matching
		// parameters; cli is always 0.
		String userId = com.ads.sdk.supplemental.user.User.getInstance().userData.userId;
		parameters.putString("rid",	userId);
		parameters.putInt("gid", Constants.GetGameId());
		parameters.putInt("cli", 0);
		parameters.putInt("b", Util.getBuildNumber(SdkManager.getInstance().appActivity));
		parameters.putString("cn", Constants.GetCompanyName());


		AppEventsLogger.newLogger(activity).logEvent(eventName, parameters);
	}


	public void fireAdRevEvent(double revInDollars)
	{
		Activity activity = SdkManager.getInstance().appActivity;
		if(activity == null)
		{
			return;
		}


		AppEventsLogger logger = AppEventsLogger.newLogger(activity);


		Bundle p = new Bundle();
		p.putString("fb_currency", "USD");


		// The double is logged as the event's value to sum, with the currency set to USD through
		// fb_currency.
		logger.logEvent("AdImpression", revInDollars, p);
	}
}
