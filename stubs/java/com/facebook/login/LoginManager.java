// Stand-in for the Facebook SDK's LoginManager. logIn starts an intent (action ACTION_LOGIN, request code
// REQUEST_CODE) for result; whoever answers it puts an AccessToken under EXTRA_ACCESS_TOKEN for a signed-in
// user (RESULT_OK); a result without one reads as a cancel. The result reaches the callback registered
// through the CallbackManager that the activity forwards onActivityResult to.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.AccessToken";
    public static final int REQUEST_CODE = 0xface;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, (resultCode, data) -> {
            Object token = data == null ? null : data.getSerializableExtra(EXTRA_ACCESS_TOKEN);
            if (resultCode == Activity.RESULT_OK && token instanceof AccessToken) {
                AccessToken.setCurrentAccessToken((AccessToken) token);
                callback.onSuccess(new LoginResult((AccessToken) token));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }
}
