/*
 * Unpacks a zip from the app's assets into a directory on disk, keeping the entries' folder
 * layout. It reads the archive one entry at a time from a single ZipInputStream. Each entry's
 * target path is resolved before anything is written, and the stream is always closed on the way
 * out.
 */
package com.mi.vtalk.business.utils;

import android.content.Context;

import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    private static final String TAG = "ZipUtils";

    /**
     * Unpacks the zip asset into destDir, keeping its folders. Entries that would land outside
     * destDir are skipped. Returns false when the asset is missing or a write fails.
     */
    public static boolean unzipAsset(Context context, String assetName, String destDir) {
        if (context == null || destDir == null) {
            return false;
        }
        ZipInputStream zin = null;
        try {
            // The canonical root is what the prefix test on each entry compares against. Without
            // it, a relative or symlinked destDir would not match the canonical entry paths, and
            // every entry would be skipped.
            File root = new File(destDir).getCanonicalFile();
            root.mkdirs();
            zin = new ZipInputStream(context.getAssets().open(assetName));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(root, entry.getName()).getCanonicalFile();
                // Requires the root path plus a separator as the prefix. For example, an entry
                // "../x" resolves to a sibling of root and is skipped, and so is an entry that
                // resolves to root itself.
                if (!out.getPath().startsWith(root.getPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // The parent always lies inside root here, so it is never null. It is created even
                // when the archive holds no directory entry for it.
                out.getParentFile().mkdirs();
                // Each file stream is closed per entry while zin stays open for the next entry.
                // Files written before an IOException stay on disk.
                OutputStream os = new FileOutputStream(out);
                try {
                    IOUtils.copy(zin, os);
                } finally {
                    os.close();
                }
            }
            return true;
        } catch (IOException e) {
            VoipLog.e(TAG, "unzip " + assetName + " failed: " + e);
            return false;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
