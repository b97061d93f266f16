/*
 * Stand-in for the Evernote Android SDK's EvernoteCallback (stubs/, not the real SDK).
 */
package com.evernote.client.android.asyncclient;

public interface EvernoteCallback<T> {
    void onSuccess(T result);

    void onException(Exception exception);
}
