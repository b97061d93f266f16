/*
 * Stand-in for Google Play services' Drive entry point (stubs/, not the real library). Drive keeps
 * its files in the "drive" folder of the directory named by the system property stubs.dir
 * (default java.io.tmpdir).
 */
package com.google.android.gms.drive;

import java.io.File;

public class Drive {
    public static final String API = "drive";
    public static final String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";
    public static final String SCOPE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";
    public static final DriveApi DriveApi = new DriveApi();

    static File getFolder() {
        return new File(System.getProperty("stubs.dir", System.getProperty("java.io.tmpdir")), "drive");
    }
}
