/*
 * Reads Environment's external storage state and the free space from StatFs to tell whether the
 * card is missing, busy, full or usable. Each call reads the current state again.
 */
package com.mi.vtalk.business.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * State of the external storage, where attachments, records and logs go.
 */
public class SDCardUtils {

    // Below this much free space the card counts as full.
    private static final long MIN_FREE_BYTES = 5L * 1024 * 1024;

    public static boolean isSDCardUnavailable() {
        String state = Environment.getExternalStorageState();
        // Busy states are left out so that callers can tell a card that will be back soon from one
        // that is not there. A read-only mount counts as unavailable.
        return !Environment.MEDIA_MOUNTED.equals(state) && !isBusyState(state);
    }

    /**
     * Mounted elsewhere (shared over USB) or being checked, so not usable for now.
     */
    public static boolean isSDCardBusy() {
        return isBusyState(Environment.getExternalStorageState());
    }

    private static boolean isBusyState(String state) {
        return Environment.MEDIA_SHARED.equals(state) || Environment.MEDIA_CHECKING.equals(state);
    }

    public static boolean isSDCardFull() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The cast to long keeps the product from overflowing int: 2,000,000 blocks of 4096
            // bytes is 8,192,000,000 bytes, beyond the int range. Less than 5 MiB (5,242,880
            // bytes) counts as full.
            return (long) stat.getAvailableBlocks() * stat.getBlockSize() < MIN_FREE_BYTES;
        } catch (IllegalArgumentException e) {
            // StatFs rejects a path it cannot read with IllegalArgumentException, and that case
            // counts as full.
            return true;
        }
    }

    public static boolean isSDCardUseful() {
        // Usable means mounted for reading and writing, with at least 5 MiB free.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !isSDCardFull();
    }
}
