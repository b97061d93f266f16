/*
 * Stand-in for the Evernote Android SDK's EvernoteNoteStoreClient (stubs/, not the real SDK).
 * createNoteAsync stores the note in a local folder that stands for the account: the "evernote"
 * folder of the directory named by the system property stubs.dir (default java.io.tmpdir), one
 * file per note, named after its title and holding its content. The callback runs on the main
 * thread; a note that cannot be written fails with a TTransportException.
 */
package com.evernote.client.android.asyncclient;

import android.os.Handler;
import android.os.Looper;

import com.evernote.edam.type.Note;
import com.evernote.thrift.transport.TTransportException;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class EvernoteNoteStoreClient {
    /**
     * Writes on the caller's thread and returns void; the real one runs in the background and
     * returns a Future.
     */
    public void createNoteAsync(final Note note, final EvernoteCallback<Note> callback) {
        Exception failure = null;
        try {
            File notebook = new File(System.getProperty("stubs.dir", System.getProperty("java.io.tmpdir")), "evernote");
            FileUtils.writeStringToFile(new File(notebook, note.getTitle()), note.getContent(), "UTF-8");
            note.setGuid(UUID.randomUUID().toString());
        } catch (IOException e) {
            failure = new TTransportException(e);
        }
        final Exception exception = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (exception == null) {
                    callback.onSuccess(note);
                } else {
                    callback.onException(exception);
                }
            }
        });
    }
}
