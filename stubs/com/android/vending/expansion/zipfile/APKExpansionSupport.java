// A small stand-in for the Play APK expansion zip library (com.android.vending.expansion.zipfile),
// written for this app. It holds only the members the app calls.
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class APKExpansionSupport {

    private APKExpansionSupport() {
    }

    /**
     * Opens the given zip files as one set of entries. When two files hold an entry with the same
     * name, the later file wins.
     */
    public static ZipResourceFile getResourceZipFile(String[] expansionFiles) throws IOException {
        ZipResourceFile zipFile = new ZipResourceFile();
        for (String path : expansionFiles) {
            zipFile.addPatchFile(path);
        }
        return zipFile;
    }

    /**
     * Opens the app's expansion files, main.<mainVersion>.<package>.obb and then
     * patch.<patchVersion>.<package>.obb, from the app's obb folder. A version of 0 or less skips
     * that file. Returns null when neither file exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        File obbDir = ctx.getObbDir();
        if (obbDir == null) {
            return null;
        }

        String packageName = ctx.getPackageName();
        List<String> paths = new ArrayList<String>();
        if (mainVersion > 0) {
            File main = new File(obbDir, "main." + mainVersion + "." + packageName + ".obb");
            if (main.isFile()) {
                paths.add(main.getPath());
            }
        }
        if (patchVersion > 0) {
            File patch = new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb");
            if (patch.isFile()) {
                paths.add(patch.getPath());
            }
        }

        if (paths.isEmpty()) {
            return null;
        }
        return getResourceZipFile(paths.toArray(new String[0]));
    }
}
