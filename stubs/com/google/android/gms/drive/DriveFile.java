/*
 * Stand-in for Google Play services' DriveFile (stubs/, not the real library).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveFile {
    public static final int MODE_WRITE_ONLY = 536870912;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    /**
     * Opens the file for writing; fails when the file does not exist. The listener is not used.
     */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, Object listener) {
        File file = new File(driveId.path);
        return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(file.isFile()), new DriveContents(file)));
    }
}
