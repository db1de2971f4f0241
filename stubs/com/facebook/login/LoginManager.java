// Stand-in for the Facebook SDK (not the vendor's code): nobody signs in here; a login reports
// cancel to the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("StandIn-Facebook", "logInWithReadPermissions " + permissions);
        FacebookCallback<LoginResult> current = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current != null) {
                current.onCancel();
                Log.i("StandIn-Facebook", "login cancelled, nobody signs in");
            }
        });
    }
}
