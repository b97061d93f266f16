/*
 * Stand-in for Google Play services' DriveContents (stubs/, not the real library): what is written
 * to the output stream reaches the file on commit.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public class DriveContents {
    private final File file;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    DriveContents(File file) {
        this.file = file;
    }

    public OutputStream getOutputStream() {
        return buffer;
    }

    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        // changeSet is ignored here, so no title or MIME type is applied.
        boolean success = file != null;
        try {
            if (success) {
                FileUtils.writeByteArrayToFile(file, buffer.toByteArray());
            }
        } catch (IOException e) {
            success = false;
        }
        return new PendingResult<>(new Status(success));
    }
}
