/*
 * Prepares a feedback report for upload. One method serialises the report fields into a JSON
 * string; the other packs a list of files into a zip, placing each under a folder looked up by its
 * absolute path.
 */
package com.mi.vtalk.business.utils;

import com.mi.vtalk.business.data.FeedbackData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FeedbackUtils {

    /**
     * The report as the JSON object the feedback server takes; "{}" if it cannot be built.
     */
    public static String convertFeedbackDataToJson(FeedbackData data) {
        // Fields are copied under fixed key names; a null field value is left out, since
        // JSONObject.put with null removes the key.
        JSONObject json = new JSONObject();
        try {
            json.put("UUID", data.getUUID());
            json.put("osVersion", data.getOsVersion());
            json.put("logFile", data.getLogFile());
            json.put("content", data.getContent());
            json.put("model", data.getModel());
            json.put("language", data.getLanguage());
            json.put("packageName", data.getPackageName());
            json.put("appVersionCode", data.getAppVersionCode());
            json.put("appVersionName", data.getAppVersionName());
            json.put("timestamp", data.getTimestamp());
            json.put("appName", data.getAppName());
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    /**
     * Packs the files into zipFile, each under the folder subFolderMap gives for its path
     * (e.g. "Logs/a/b.txt"), or at the top when it has none.
     */
    public static void createZipFile(List<File> files, File zipFile, Map<String, String> subFolderMap)
            throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                // Lookups use the file's absolute path as the key; a null map, or a missing or
                // empty folder, puts the file at the top level.
                String folder = subFolderMap == null ? null : subFolderMap.get(file.getAbsolutePath());
                String name = folder == null || folder.length() == 0 ? file.getName() : folder + "/" + file.getName();
                // Two files that end up with the same entry name make putNextEntry throw
                // ZipException.
                out.putNextEntry(new ZipEntry(name));
                InputStream in = new FileInputStream(file);
                try {
                    IOUtils.copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            // Closed in finally so a failure still releases the file; whatever was written up to
            // that point stays on disk.
            out.close();
        }
    }
}
