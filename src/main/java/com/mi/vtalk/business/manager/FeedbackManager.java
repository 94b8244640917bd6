/*
 * Gathers app log files into a timestamped zip for feedback and keeps a few feedback settings in
 * the "voip_feedback" shared preferences. findLogDir picks the most recently modified entries of
 * the log folder, and doZipDir writes them together with any extra in-app log paths into one zip.
 * getZipFile supplies that zip file and clearZipFiles empties its folder. The preference methods
 * store the last upload time, a crash-upload flag and the feedback text.
 */
package com.mi.vtalk.business.manager;

import android.content.SharedPreferences;

import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FeedbackManager {

    /**
     * Both the zip folder and the log folder sit under this root.
     */
    private static final String LOG_ROOT_DIR = "/sdcard/Vendor/MiVtalk" + File.separator + "logs";

    private static FeedbackManager instance = new FeedbackManager();

    private FeedbackManager(){

    }

    public static FeedbackManager getInstance(){
        return instance;
    }


    /**
     * 获取存放打包日志的文件
     */
    public static File getZipFile() throws IOException {
        // mkdirs also makes any missing parents; its result is not checked.
        File zipDir = new File(LOG_ROOT_DIR + File.separator + "LogsZip");
        if (!zipDir.exists()) {
            zipDir.mkdirs();
        }
        // The name comes from the current time to the second, with hh as the 12-hour field; if a
        // file of that name already exists it is returned as it is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_hh_mm_ss");
        //获取系统时间
        String date = sdf.format(new Date());
        System.out.println(date);

        File file = new File(zipDir.getAbsolutePath() + File.separator + date + ".zip");
        VoipLog.d("zip file path : " + file.getAbsolutePath());
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    /**
     * 清空zip文件夹
     */
    public static void clearZipFiles() {
        // Deletes only the direct children of the zip folder and leaves the folder itself.
        File zipDir = new File(LOG_ROOT_DIR + File.separator + "LogsZip");
        if (zipDir.exists() && zipDir.isDirectory()) {
            File[] files = zipDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists()) {
                        VoipLog.d("FeedbackManager delete : " + file.getAbsolutePath());
                        file.delete();
                    }
                }
            }
        }
    }



    public static boolean doZipDir(List<File> logFileList, List<String> inAppLogFile, File zipFile) {
        ZipOutputStream output = null;
        InputStream input = null;
        try {
            output = new ZipOutputStream(new FileOutputStream(zipFile));
            output.setComment("www.vendor.example");
            // In-app paths come first and are kept only if they exist; entries from logFileList
            // follow.
            List<File> fileList = new ArrayList<File>();
            // 遍历所有要压缩的文件
            for(String path : inAppLogFile){
                File file = new File(path);
                if(file.exists()){
                    fileList.add(file);
                }
            }
            for (File file : logFileList) {
                // A directory is expanded one level only, adding its direct children.
                if (file.isDirectory()) {
                    File[] childFiles = file.listFiles();
                    for (File childFile : childFiles) {
                        fileList.add(childFile);
                    }
                } else {
                    fileList.add(file);
                }
            }

            byte[] buffer = new byte[1024];
            for (File file : fileList) {
                input = new FileInputStream(file);
                VoipLog.d("doZipDir : " + file.getAbsolutePath());
                // Each entry is named by the file's full absolute path, so the zip mirrors device
                // paths.
                ZipEntry entry = new ZipEntry(file.getAbsolutePath());
                output.putNextEntry(entry);
                int temp = 0;
                // Copies in 1 KB chunks until read returns -1 at end of file.
                while ((temp = input.read(buffer)) > 0) {
                    output.write(buffer, 0, temp);
                }
                input.close();
            }
        } catch (Exception exception) {
            // Any failure, including an unreadable file, gives false; the finally block still
            // closes the streams.
            VoipLog.e("Failed to zip log files" + exception.toString());
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignore) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignore) {
                }
            }
        }
        // Reached only when every file was written.
        return true;
    }

    /**
     * Returns up to backupCount entries of the log folder, oldest first; a missing folder gives an
     * empty list, and a plain file at that path gives a one-element list holding it.
     */
    public static List<File> findLogDir(int backupCount){
        File logRootDir = new File(LOG_ROOT_DIR + File.separator + "com.mi.vtalk");
        List<File> result = new ArrayList<File>();
        if(!logRootDir.exists()){
            VoipLog.d("找不到日志文件目录 : " + logRootDir.getAbsolutePath());
        }else if(logRootDir.isDirectory()){
            File[] fileList = logRootDir.listFiles();
            for(File f : fileList){
                long time = f.lastModified();
                // Fill phase: insert before the first entry that is newer, keeping the list sorted
                // by modified time ascending.
                if(result.size() < backupCount){
                    int i = 0;
                    for(i = 0; i < result.size(); i++){
                        File fileTmp = result.get(i);
                        long timeTmp = fileTmp.lastModified();
                        if(time < timeTmp){
                            break;
                        }
                    }
                    VoipLog.d("add 1 : " + f.getName());
                    result.add(i, f);
                }else{
                    // Full phase: the list is ascending, so if the new entry is newer than any
                    // entry it is newer than the first, which is dropped; with backupCount 2 and
                    // times 5, 9, 7 the list becomes [5, 9], then 7 drops 5 and goes before 9,
                    // giving [7, 9].
                    boolean isNeedInsert = false;
                    int i = 0;
                    for(i = 0; i < result.size(); i++){
                        File fileTmp = result.get(i);
                        long timeTmp = fileTmp.lastModified();
                        if(time > timeTmp){
                            VoipLog.d("remove " + fileTmp.getName());
                            result.remove(0);
                            isNeedInsert = true;
                            break;
                        }
                    }
                    if(isNeedInsert){
                        for(i = 0; i < result.size(); i++){
                            File fileTmp = result.get(i);
                            long timeTmp = fileTmp.lastModified();
                            if(time < timeTmp){
                                break;
                            }
                        }
                        VoipLog.d("add 2 : " + f.getName());
                        result.add(i, f);
                    }
                }
            }
        }else{
            result.add(logRootDir);
        }
        return result;
    }

    public void setLastUploadTime(){
        // Mode 0 is MODE_PRIVATE; commit writes synchronously before returning.
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
                .getSharedPreferences("voip_feedback", 0);
        SharedPreferences.Editor ed = pref.edit();
        ed.putLong("last_check", System.currentTimeMillis());
        VoipLog.d("UploadFeedBack last == " + System.currentTimeMillis());
        ed.commit();
    }

    /**
     * The value is unboxed by putBoolean, so null must not be passed.
     */
    public void setIsGalileoNeedUpload(Boolean isNeedUpload){
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
                .getSharedPreferences("voip_feedback", 0);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean("pref_galileo_crash", isNeedUpload);
        VoipLog.d("UploadFeedBack isGalileoNeedUpload = " + isNeedUpload);
        ed.commit();
    }

    public boolean getIsGalileoNeedUpload(){

        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
                .getSharedPreferences("voip_feedback", 0);

        // False when never set.
        return pref.getBoolean("pref_galileo_crash", false);
    }


    public void setPrefFeedbackContent(String feedbackContent){
        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
                .getSharedPreferences("voip_feedback", 0);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString("pref_feedback_content", feedbackContent);
        VoipLog.d("save feedBackContent = " + feedbackContent);
        ed.commit();
    }

    public String getPrefFeedbackContent(){

        SharedPreferences pref = VTalkApplication.getInstance().getApplicationContext()
                .getSharedPreferences("voip_feedback", 0);

        // Empty string when nothing was saved.
        return pref.getString("pref_feedback_content", "");
    }
}
