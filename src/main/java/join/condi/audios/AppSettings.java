/*
 * Keeps app preferences in the private "settings" SharedPreferences file, and mirrors some of them
 * in public static fields that the constructor loads and the setters change at once. Writes go
 * through a single-threaded executor, so they are stored in call order but after the setter
 * returns. Getters that read SharedPreferences directly may briefly see the old value. getFolder
 * works out a music folder from the saved path or from storage fallbacks. getInstance lazily
 * creates one shared instance.
 */
package join.condi.audios;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppSettings {

    private interface OnSavedListener {
        public void onSettingSaved();
    }

    /**
     * These static copies are shared across the app; they hold their declared defaults until the
     * first AppSettings is constructed, then the stored values.
     */
    public static boolean showSize = false;
    public static boolean showAllList = false;
    public static boolean backSwipe = true;
    /**
     * Volatile so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile AppSettings Instance = null;
    private SharedPreferences sharedPreferences;
    /**
     * One worker thread, shared by all instances, orders every write.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    public AppSettings() {
        sharedPreferences = Application.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        showSize = sharedPreferences.getBoolean("show_size", false);
        showAllList = sharedPreferences.getBoolean("show_all_list", false);
        backSwipe = sharedPreferences.getBoolean("back_swipe", true);
        // The downloader id defaults to 1 when it was never saved.
        downloader = sharedPreferences.getInt("downloader", 1);
    }

    public int getDefaultPage() {
        return sharedPreferences.getInt("page", 0);
    }
    public void setDefaultPage(int page) {
        // A page of 1 is never saved, so getDefaultPage keeps returning the last other stored
        // page, or 0 if there is none.
        if (page != 1) {
            setSetting("page", page);
        }
    }

    public static int downloader;
    public void setDownloader(int id) {
        // The static field changes right away; the stored value follows on the writer thread.
        downloader = id;
        setSetting("downloader", downloader);
    }

    public void setShowSize() {
        // Each call flips the flag, so false becomes true, and queues the new value for storage.
        showSize = !showSize;
        setSetting("show_size", showSize);
    }

    public void setShowAllList() {
        showAllList = !showAllList;
        setSetting("show_all_list", showAllList);
    }

    public void setBackSwipe() {
        backSwipe = !backSwipe;
        setSetting("back_swipe", backSwipe);
    }

    /**
     * Saves without a completion callback.
     */
    private void setSetting(String key, Object value) {
        setSetting(key, value, null);
    }

    /**
     * Calls are written in order on one worker thread. Values of any type other than Integer, String, Boolean,
     * Long or Float are not stored, but apply still runs. The listener fires on the UI thread
     * after apply has queued the write.
     */
    private void setSetting(final String key, final Object value, final OnSavedListener onSavedListener) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (value instanceof Integer) {
                    editor.putInt(key, (int) value);
                } else if (value instanceof String) {
                    editor.putString(key, String.valueOf(value));
                } else if (value instanceof Boolean) {
                    editor.putBoolean(key, (boolean) value);
                } else if (value instanceof Long) {
                    editor.putLong(key, (long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(key, (float) value);
                }
                editor.apply();

                if (onSavedListener != null) {
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onSavedListener.onSettingSaved();
                        }
                    });
                }
            }
        });
    }

    public void setFolder(String folder) {
        setSetting("folder", folder);
    }

    public String getFolder() {
        // Without write-storage permission the method returns null and checks no folder.
        if (ContextCompat.checkSelfPermission(Application.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            String currentFolder = sharedPreferences.getString("folder", null);
            if (currentFolder != null) {
                // A content: URI is returned as saved, without any file check.
                if (currentFolder.startsWith("content:")) {
                    return currentFolder;
                }
                File file = new File(currentFolder);
                // A saved path that no longer exists or can't be read falls through to the
                // fallbacks below.
                if (file.exists() && file.canRead()) {
                    return currentFolder;
                }
            }

            // The saved folder is unusable: fall back to SD card, secondary storage, then app files dir
            final String sdFolder = Helper.getSDFolder();
            if (sdFolder != null) {
                currentFolder = sdFolder;
            } else {
                currentFolder = null;
                try {
                    // If SECONDARY_STORAGE is unset, getenv returns null and new File(null) throws
                    // NullPointerException; the catch leaves currentFolder null for the next
                    // fallback.
                    String libPath = System.getenv("SECONDARY_STORAGE");
                    File file = new File(libPath);
                    File filePath = new File(file.getAbsolutePath());
                    if (!filePath.exists()) {
                        filePath.mkdirs();
                    }

                    // The path is used only if it is writable, even after mkdirs.
                    if (filePath.canWrite()) {
                        currentFolder = filePath.getAbsolutePath();
                    }
                } catch (Throwable ignore) {}
            }

            if (currentFolder == null) {
                try {
                    final String libPath = Helper.getFilesDirFixed().toString();
                    File file = new File(libPath);
                    boolean canWrite = file.canWrite();

                    // An unwritable files dir is swapped for a File built from an empty path.
                    if (!canWrite) {
                        file = new File("");
                    }
                    currentFolder = String.valueOf(file);
                } catch (Throwable e) {}
            }

            if (currentFolder == null) {
                // This is the last resort when both fallbacks failed.
                currentFolder = new File("").getAbsolutePath();
            }

            // Every result except a content: URI or a usable saved path gets a Music subfolder,
            // created if missing; for example, an SD folder /storage/sd becomes /storage/sd/Music.
            File file = new File(currentFolder+"/Music");
            if (!file.exists()) {
                file.mkdirs();
            }

            // The computed folder is returned but not saved, so it is worked out again on each
            // call until setFolder stores one.
            currentFolder = file.getAbsolutePath();

            return currentFolder;
        } else {
            return null;
        }
    }

    public int getActiveList() {
        return sharedPreferences.getInt("active_id", 0);
    }
    public void setActiveList(int value) {
        setSetting("active_id", value);
    }

    /**
     * Double-checked locking: the local copy avoids a second volatile read, and the recheck inside
     * the lock stops two threads from each creating an instance.
     */
    public static AppSettings getInstance() {
        AppSettings localInstance = Instance;
        if (localInstance == null) {
            synchronized (AppSettings.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AppSettings();
                }
            }
        }
        return localInstance;
    }
}
