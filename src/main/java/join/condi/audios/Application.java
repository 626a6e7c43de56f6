/*
 * Application subclass that sets up crash reporting and Fresco, and publishes the app context and
 * a main-thread Handler in static fields. It also keeps a static map of known audio files keyed by
 * item id. onCreate creates the map before VKStorage loads files, and the static helpers read, add
 * and delete entries in it.
 */
package join.condi.audios;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.drawee.backends.pipeline.Fresco;

import io.fabric.sdk.android.Fabric;

import java.io.File;

import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.AudioObject;

public class Application extends android.app.Application {

	public static volatile Context context = null;
    public static volatile Handler uiHandler = null;
    /**
     * Created in onCreate; the static helpers expect onCreate to have run first.
     */
    private static volatile ArrayMap<String, AudioObject> files;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        Fresco.initialize(this);

        context = getApplicationContext();
        uiHandler = new Handler(context.getMainLooper());
        files = new ArrayMap<>();

        VKStorage.getInstance().loadFiles();

        VKAPI.getInstance();
    }

    /**
     * The map entry and the VKStorage record are removed in every case; the file on disk is
     * deleted only when write-storage permission is granted.
     */
    public static void deleteAudio(String vkId, String filepath) {
        files.remove(vkId);

        VKStorage.getInstance().deleteFile(vkId);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new File(filepath).delete();
        }
    }

    /**
     * A linear scan compares names from Helper.getFileName, so two audios with the same file name
     * match whichever comes first in the map.
     */
    public static AudioObject getFile(File file) {
        for (AudioObject audio : files.values()) {
            if (Helper.getFileName(audio.file).equals(Helper.getFileName(file.getAbsolutePath()))) {
                return audio;
            }
        }

        return null;
    }

    public static AudioObject getFile(String vkId) {
        if (files.containsKey(vkId)) {
            return files.get(vkId);
        }
        return null;
    }

    public static boolean isFile(String vkId) {
        return files.containsKey(vkId);
    }

    /**
     * The count is raised before the put and any error is swallowed, so a failed put still leaves
     * countFiles incremented. A second audio with the same itemId replaces the first.
     */
    public static void addFile(AudioObject audio, boolean updateCount) {
        try {
            if (updateCount) {
                VKStorage.countFiles++;
            }
            files.put(audio.itemId, audio);
        } catch (Throwable ignore) {}
    }
}
