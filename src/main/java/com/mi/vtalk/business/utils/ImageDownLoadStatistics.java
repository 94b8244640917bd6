/*
 * Holds timing, source type and byte size for one image load so a rough load rate can be logged
 * afterwards. A caller records the start with setStartTime, then calls setPhotoMonitorInfo once
 * the bitmap is ready, which stores the bitmap's in-memory byte count, the source type and the
 * finish time together. processPhotoDownedMonitor then divides that size by the elapsed time and
 * logs the result. The fields are plain and mutable, with no locking.
 */
package com.mi.vtalk.business.utils;

import android.graphics.Bitmap;
import android.os.Build;

import com.mi.vtalk.business.view.BaseImage;
import com.mi.vtalk.log.VoipLog;

/**
 * 下载时的统计类
 * 记录下载的类型、时间和图片大小等信息
 */

public class ImageDownLoadStatistics {

    private String TAG = "ImageDownLoadStatistics";

    public enum DownloadType{
        url, localpath, cache;
        private String downType;
        public void DownloadType(String type){
            this.downType = type;
        }

        public String getDownType(){
            return downType;
        }
    }

    /**下载的类型*/
    private DownloadType downloadType;
    /**下载的开始时间*/
    private long startTime;
    /**下载完毕时间，本地显示的时间*/
    private long downedTime;
    /**下载的文件的大小,初始化值*/
    private long photoSize = 0;

    public ImageDownLoadStatistics(){

    }

    public ImageDownLoadStatistics(DownloadType type){
        this.downloadType = type;
    }

    public void setDownedType(DownloadType type){
        this.downloadType = type;
    }

    public DownloadType getDownloadType(){
        return downloadType;
    }

    public void setStartTime(long startTime){
        this.startTime = startTime;
    }

    public long getStartTime(){
        return startTime;
    }

    public void setDownedTime(long downedTime){
        this.downedTime = downedTime;
    }

    public long getDownedTime(){
        return downedTime;
    }

    private void setPhotoSize(Bitmap bitmap){
        this.photoSize = getBitmapSize(bitmap);
    }

    public long getPhotoSize(){
        return photoSize;
    }


    /**
     * 设置图片下载信息
     * @param bitmap
     * @param downType
     * @param downedTime
     */
    public void setPhotoMonitorInfo(Bitmap bitmap, DownloadType downType, long downedTime){
        // A null bitmap leaves every field unchanged, so the previous type, finish time and size
        // (initially 0) are kept.
        if(bitmap != null){
            setPhotoSize(bitmap);
            setDownedType(downType);
            setDownedTime(downedTime);
        }

    }

    /**
     * 计算并记录下载速度
     */
    public void processPhotoDownedMonitor(BaseImage imageview){
        // The rate is in bytes per unit of whatever clock the caller used for both timestamps; for
        // example, 4,000,000 bytes over 500 ms logs 8000.0.
        float downTime = getDownedTime() - getStartTime();
         /*下载的速度*/
        float downloadPhotoDensity = getPhotoSize() / downTime;
        // A zero size gives 0 and is not logged. Equal timestamps make the float division give
        // Infinity for a positive size, which is logged, or NaN for a zero size, which is not,
        // since NaN > 0 is false.
        if(downloadPhotoDensity > 0){
            VoipLog.d(TAG, "downloadPhotoDensity="+downloadPhotoDensity);
        }
    }

    /**
     * 获取Bitmap占用的字节数
     * @param bitmap
     * @return
     */
    private int getBitmapSize(Bitmap bitmap) {
        // API 19 and later report the allocation size, API 12 to 18 use getByteCount, and older
        // releases compute rowBytes times height, e.g. 4320 bytes per row times 1920 rows =
        // 8,294,400.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return bitmap.getByteCount();
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("download_type:"+downloadType).append("\n");
        sb.append("start_time:"+startTime).append("\n");
        sb.append("downedTime:"+downedTime).append("\n");
        return sb.toString();
    }
}
