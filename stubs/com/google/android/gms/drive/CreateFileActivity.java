/*
 * Stand-in for Google Drive's create-file screen (stubs/, not the real library): creates the titled
 * file in the stand-in's Drive folder and answers RESULT_OK with its DriveId under
 * "response_drive_id", or RESULT_CANCELED when the file cannot be created.
 */
package com.google.android.gms.drive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class CreateFileActivity extends Activity {
    static final String EXTRA_ACTIVITY_TITLE = "activity_title";
    static final String EXTRA_TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_ACTIVITY_TITLE));
        File file = new File(Drive.getFolder(), getIntent().getStringExtra(EXTRA_TITLE));
        try {
            FileUtils.touch(file);
            setResult(RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(file.getPath())));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
