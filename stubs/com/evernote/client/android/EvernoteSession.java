/*
 * Stand-in for the Evernote Android SDK's EvernoteSession (stubs/, not the real SDK). Sign-in is
 * granted at once: authenticate reports onLoginFinished(true) to the activity on the main thread.
 */
package com.evernote.client.android;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.evernote.client.android.asyncclient.EvernoteClientFactory;
import com.evernote.client.android.login.EvernoteLoginFragment;

public class EvernoteSession {
    private static EvernoteSession sInstance;
    private boolean loggedIn;

    public static synchronized EvernoteSession getInstance() {
        // Made on demand here; the real getInstance gives null until a session is built.
        if (sInstance == null) {
            sInstance = new EvernoteSession();
        }
        return sInstance;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void authenticate(final FragmentActivity activity) {
        loggedIn = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof EvernoteLoginFragment.ResultCallback) {
                    ((EvernoteLoginFragment.ResultCallback) activity).onLoginFinished(true);
                }
            }
        });
    }

    public EvernoteClientFactory getEvernoteClientFactory() {
        return new EvernoteClientFactory();
    }
}
