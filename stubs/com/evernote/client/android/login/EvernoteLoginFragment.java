/*
 * Stand-in for the Evernote Android SDK's EvernoteLoginFragment (stubs/, not the real SDK): only
 * the callback that reports the end of the sign-in.
 */
package com.evernote.client.android.login;

public class EvernoteLoginFragment {
    public interface ResultCallback {
        void onLoginFinished(boolean successful);
    }
}
