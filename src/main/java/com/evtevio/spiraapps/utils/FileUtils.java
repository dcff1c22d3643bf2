package com.evtevio.spiraapps.utils;

import android.os.Environment;
import android.os.StatFs;

public class FileUtils {

    /**
     * Free space of the external storage in MB, or 0 when it cannot be read.
     */
    public static long getExternalAvailableSpaceInMB() {
        try {
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / (1024L * 1024L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }
}
