/*
 * Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform. Real Chaquopy runs the app's
 * src/main/python packed into the APK; here the folder is the system property
 * chaquopy.python.path, else src/main/python or ../src/main/python under the working directory.
 */
package com.chaquo.python.android;

import android.content.Context;
import com.chaquo.python.Python;
import java.io.File;

public class AndroidPlatform extends Python.Platform {
    public AndroidPlatform(Context context) {
    }

    @Override
    public String getPath() {
        String path = System.getProperty("chaquopy.python.path");
        if (path != null) return path;
        File dir = new File("src/main/python");
        if (!dir.isDirectory()) dir = new File("../src/main/python");
        return dir.getAbsolutePath();
    }
}
