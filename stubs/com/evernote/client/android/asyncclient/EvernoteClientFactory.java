/*
 * Stand-in for the Evernote Android SDK's EvernoteClientFactory (stubs/, not the real SDK).
 */
package com.evernote.client.android.asyncclient;

public class EvernoteClientFactory {
    public EvernoteNoteStoreClient getNoteStoreClient() {
        return new EvernoteNoteStoreClient();
    }
}
