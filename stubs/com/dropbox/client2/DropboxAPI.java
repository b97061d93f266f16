/*
 * Stand-in for the Dropbox Core SDK's DropboxAPI (stubs/, not the real SDK). putFile stores the
 * stream under a local folder that stands for the account: the "dropbox" folder of the directory
 * named by the system property stubs.dir (default java.io.tmpdir).
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class DropboxAPI<S extends AndroidAuthSession> {
    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    /**
     * Writes the stream to the path in the account; the listener is not used.
     */
    public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener) throws IOException {
        // An unlinked session throws IllegalStateException here; the real SDK throws
        // DropboxUnlinkedException.
        if (!session.isLinked()) {
            throw new IllegalStateException("Dropbox session not linked");
        }
        File account = new File(System.getProperty("stubs.dir", System.getProperty("java.io.tmpdir")), "dropbox");
        File file = new File(account, path);
        FileUtils.copyInputStreamToFile(is, file);
        if (file.length() != length) {
            throw new IOException("Upload truncated: " + file.length() + " of " + length + " bytes");
        }
        Entry entry = new Entry();
        entry.path = path;
        entry.rev = Long.toHexString(file.lastModified());
        return entry;
    }

    public static class Entry {
        public String path;
        public String rev;
    }
}
