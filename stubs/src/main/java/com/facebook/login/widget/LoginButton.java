// Stand-in for Facebook's LoginButton: a click signs in the stand-in account (standin/facebook_account.json).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnClickListener(v -> signIn());
    }

    /**
     * Permissions are ignored here; Facebook's button requests them at sign-in.
     */
    public void setReadPermissions(String... permissions) {
    }

    /**
     * The callback manager is ignored; the callback is called straight from the click, with no
     * sign-in screen or activity result.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void signIn() {
        JSONObject account;
        try (InputStream in = LoginButton.class.getClassLoader().getResourceAsStream("standin/facebook_account.json")) {
            account = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new RuntimeException("standin/facebook_account.json", e);
        }
        String id = account.optString("id");
        AccessToken token = new AccessToken("standin-token-" + id, id);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(id, account.optString("name")));
        if (callback != null) callback.onSuccess(new LoginResult(token));
    }
}
