/*
 * Stand-in for Google Play services' CreateFileActivityBuilder (stubs/, not the real library): the
 * IntentSender opens the stand-in create-file screen, CreateFileActivity.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Initial contents are ignored, so the created file starts empty where Drive would fill it with
 * them. build needs setInitialMetadata called first, because it reads the title from that
 * metadata.
 */
public class CreateFileActivityBuilder {
    private String activityTitle;
    private MetadataChangeSet metadata;

    public CreateFileActivityBuilder setActivityTitle(String activityTitle) {
        this.activityTitle = activityTitle;
        return this;
    }

    public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
        this.metadata = metadata;
        return this;
    }

    public CreateFileActivityBuilder setInitialDriveContents(DriveContents driveContents) {
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(client.getContext(), CreateFileActivity.class)
                .putExtra(CreateFileActivity.EXTRA_ACTIVITY_TITLE, activityTitle)
                .putExtra(CreateFileActivity.EXTRA_TITLE, metadata.getTitle());
        return PendingIntent.getActivity(client.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
