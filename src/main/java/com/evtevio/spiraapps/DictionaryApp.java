/*
 * Sets up an app-open manager and OneSignal push notifications at start-up, and decides where
 * SQLite databases are stored. A storage flag steers getDatabasePath between internal storage and
 * the app's external files directory. The flag is read lazily from the private preferences
 * "APP_MODE" and defaults to true. managePreviousDatabaseFile moves files from an older external
 * folder into that directory.
 */
package com.evtevio.spiraapps;

import android.content.SharedPreferences;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

import com.evtevio.spiraapps.utils.AppOpenManager;
import com.evtevio.spiraapps.utils.FileUtils;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DictionaryApp extends MultiDexApplication {

    private static final String KEY_IS_ON_SDCARD = "KEY_IS_ON_SDCARD";
    private boolean isOnSdCard;
    private SharedPreferences sharedPreferences;
    public AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        OneSignal.setNotificationOpenedHandler(result -> OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "OSNotificationOpenedResult result: " + result.toString()));
    }

    /**
     * Runs its body only while sharedPreferences is null, so the flag is loaded once; each public
     * accessor calls it first, so the field is never read before it is loaded.
     */
    private void initSharedPreference() {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("APP_MODE", MODE_PRIVATE);
            isOnSdCard = sharedPreferences.getBoolean(KEY_IS_ON_SDCARD, true);
        }
    }

    public void setOnSdCard(boolean isOnSdCard) {
        initSharedPreference();
        this.isOnSdCard = isOnSdCard;
        // The field is updated before the asynchronous apply, so the next isOnSdCard call sees the
        // new value at once.
        sharedPreferences.edit().putBoolean(KEY_IS_ON_SDCARD, isOnSdCard).apply();
    }

    public boolean isOnSdCard() {
        initSharedPreference();
        return isOnSdCard;
    }

    /**
     * Android's database helpers resolve database names through this method. Example: "words.db"
     * with the flag true gives externalFilesDir/words.db. If that file does not yet exist and 20
     * MB is free, which is below 35, the internal path is returned instead; an existing external
     * file is kept however little space is left.
     */
    @Override
    public File getDatabasePath(String name) {
        initSharedPreference();
        // An absolute path, as DatabaseHelper hands SQLiteOpenHelper on SD card storage, stays as it is.
        if (!isOnSdCard || new File(name).isAbsolute()) {
            return super.getDatabasePath(name);
        }

        File sdcardPath = getExternalFilesDir(null);
        File result = new File(sdcardPath, name);
        // Fall back to internal storage when a new database would not fit on external storage
        if (!result.exists()
                && FileUtils.getExternalAvailableSpaceInMB() < 35L) {
            return super.getDatabasePath(name);
        }

        // Creates the directory so that a new database can be opened inside it.
        if (!sdcardPath.exists()) {
            sdcardPath.mkdirs();
        }
        return result;
    }

    /**
     * Moves the database files from the old folder on external storage into the
     * app's external files directory and removes the old folder.
     */
    public void managePreviousDatabaseFile() {
        String packageName = getPackageName();
        File sdcard = Environment.getExternalStorageDirectory();
        // The folder name is the last segment of the package name; for
        // "com.evtevio.spiraapps" this gives "spiraapps" under the external storage
        // root.
        File oldDatabaseFolder = new File(sdcard, packageName.substring(packageName.lastIndexOf('.') + 1) + File.separator);
        if (oldDatabaseFolder.exists() && oldDatabaseFolder.isDirectory()) {
            File newDatabaseFolder = getExternalFilesDir(null);
            File[] files = oldDatabaseFolder.listFiles();
            // One 1 KB buffer is reused for every file copied.
            byte[] buf = new byte[1024];
            int length;
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        File file = files[i];
                        if (file.isFile()) {
                            File copiedFile = new File(newDatabaseFolder, file.getName());
                            FileInputStream in = new FileInputStream(file);
                            FileOutputStream out = new FileOutputStream(copiedFile);

                            while ((length = in.read(buf)) != -1) {
                                out.write(buf, 0, length);
                            }
                            out.close();
                            in.close();
                        }
                        // Removing each entry after its copy lets the final delete succeed, since
                        // File.delete only removes an empty directory.
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            oldDatabaseFolder.delete();
        }
    }
}
