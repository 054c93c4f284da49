// Stand-in for the Facebook SDK's LoginManager (not served here): there is no Facebook sign-in on
// this machine, so asking for publish permissions is logged and grants nothing.
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        Log.d("LoginManager", "stand-in: no Facebook sign-in here, asked for " + permissions);
    }
}
