/*
 * Stand-in for the Facebook SDK's LoginManager: the Facebook sign-in cannot be had here. A login
 * signs the Graph stand-in's local user in at once, with no screen: it grants the permissions asked
 * for (read or publish) on top of those granted before, sets the current AccessToken and Profile
 * (which tells the trackers) and, like the SDK, hands the result back to the activity through
 * onActivityResult, whose CallbackManager passes it to the FacebookCallback registered here.
 * logOut clears the current token and profile.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphStore;
import com.facebook.Profile;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    static final int REQUEST_CODE = 64206;

    private static LoginManager instance;

    private LoginResult lastResult;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && lastResult != null) {
                    callback.onSuccess(lastResult);
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(final Activity activity, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String userId = GraphStore.getMeId();
                Set<String> granted = GraphStore.grantPermissions(userId, permissions);
                AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(), userId, granted);
                AccessToken.setCurrentAccessToken(accessToken);
                Profile profile = Profile.getCurrentProfile();
                if (profile == null || !userId.equals(profile.getId())) {
                    Profile.setCurrentProfile(new Profile(userId, GraphStore.getName(userId)));
                }
                lastResult = new LoginResult(accessToken);
                deliverResult(activity);
            }
        });
    }

    private static void deliverResult(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, new Intent());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
