/*
 * Downloads audio items one at a time in an Android started service, keeping a static queue that
 * onStartCommand fills, trims or clears from incoming intents. go() moves the queue head into
 * activeFile and posts one job onto a DispatchQueue worker; the job runs a retry loop around
 * download(), which streams the HTTP body to a storage-access document or a local file and returns
 * a DOWNLOAD_ code. Each code leads to a notification, a wait, a link refetch through VKAPI, or
 * the end of the job. At the end of a job a UI-thread step clears activeFile and isDownloading and
 * calls go() again, so the queue advances one item per finished job. Static queue state is also
 * read by getFiles and isStatus, and changes are announced through AppCenter events.
 */
package join.condi.audios.downloader;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.Application;
import join.condi.audios.BaseActivity;
import join.condi.audios.DispatchQueue;
import join.condi.audios.Helper;
import join.condi.audios.player.VKPlayer;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.AudioObject;

public class DownloadService extends Service {

    public static final String LOG = "DownloadService";

    /**
     * Values returned by isStatus. A saved file wins over an active download, which wins over a
     * queued entry.
     */
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_NOT_ACTIVE = 2;
    public static final int STATUS_QUEUE = 3;
    public static final int STATUS_SAVE = 4;

    /**
     * Result codes of download(). The retry loop in go() gives each one its own branch, and
     * DOWNLOAD_DONE is the only code that leads to done().
     */
    public static final int DOWNLOAD_DONE = 1;
    public static final int DOWNLOAD_NO_URL = 2;
    public static final int DOWNLOAD_STOP = 3;
    public static final int DOWNLOAD_NO_FILE = 4;
    public static final int DOWNLOAD_NO_SPACE = 5;
    public static final int DOWNLOAD_NAME_ERROR = 6;
    public static final int DOWNLOAD_PERMISSION = 7;
    public static final int DOWNLOAD_VK_ERROR = 8;
    public static final int DOWNLOAD_ERROR_ARI = 9;
    public static final int DOWNLOAD_UNKNOWN_ERROR = 10;
    public static final int DOWNLOAD_ATTEMPTS = 11;
    public static final int DOWNLOAD_FOLDER_ERROR = 12;

    /**
     * Static and created in onCreate, so every notification path assumes the service has been
     * created. The builder is reused for every progress update of the ongoing notification.
     */
    private static NotificationManager mNotifyManager;
    private static NotificationCompat.Builder mBuilder;
    /**
     * Id of the single ongoing progress notification. done() posts under nid + 1, and error
     * notifications take ids from Helper.rand(), so those stack instead of replacing the progress
     * one.
     */
    private static final int nid = 1;
    /**
     * Opens BaseActivity when a notification is tapped; built once in onCreate and reused by the
     * progress and completion notifications.
     */
    private PendingIntent contentIntent;
    /**
     * Worker queue where the retry loop and its sleeps run, so the UI thread is never blocked by a
     * transfer or a countdown.
     */
    private DispatchQueue thread = new DispatchQueue("download");
    /**
     * Last percent handed to updateNotification; download() sets it back to 0 once a file has been
     * written.
     */
    public static int progress = 0;
    /**
     * Raised by a "stop" intent or by deleteFile on the active item, checked before each attempt
     * and on every buffer read, and reset to false at the start of each job.
     */
    private static boolean isStop = false;
    private static boolean isPause = false;

    /**
     * Minimum gap in milliseconds between progress updates in download's read loop; it is also the
     * window over which the speed figure is measured.
     */
    private static final long MIN_UPDATE_TIME = 1000;

    /**
     * Counts start commands that carry an item with a non-empty url, whatever action they ask for.
     */
    private static int adsCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);

        final Intent notificationIntent = new Intent(this, BaseActivity.class);
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // The ongoing flag keeps the progress notification from being swiped away while a file is
        // loading.
        mBuilder.setOngoing(true).setSmallIcon(android.R.drawable.stat_sys_download);

        Intent trackBackIntent = new Intent(this, BaseActivity.class);
        trackBackIntent.setAction("dev.jeusandry.objpl.download.pause");
        trackBackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingTrackBackIntent = PendingIntent.getActivity(this, 0, trackBackIntent, 0);
    }

    /**
     * Builds a new list each call: active item first, then the queue in order. Example: active A
     * with queue [B, C] gives [A, B, C]; with nothing active and an empty or null queue it gives
     * an empty list. Adding to or removing from the result leaves the queue itself untouched,
     * though the item objects are shared.
     */
    public static ArrayList<AudioObject> getFiles() {
        ArrayList<AudioObject> items = new ArrayList<>();

        if (files != null && files.size() != 0) {
            items.addAll(files);
        }

        if (activeFile != null) {
            items.add(0, activeFile);
        }

        return items;
    }

    /**
     * Matches by getItemId. For the active item it only raises isStop and lets the worker end the
     * transfer and clear activeFile. For a queued item it removes the first match from both files
     * and itemIds. Both early returns skip the delayed state event, so that event fires only when
     * no match was found or an exception was caught.
     */
    public void deleteFile(final AudioObject audioVK) {
        try {
            if (activeFile != null && activeFile.getItemId().equals(audioVK.getItemId())) {
                isStop = true;

                return;
            }

            if (files != null && files.size() != 0) {
                for (AudioObject audio : files) {
                    if (audio.getItemId().equals(audioVK.getItemId())) {
                        // Returning straight after the removal ends the for-each loop before it
                        // can advance over the changed list.
                        files.remove(audio);
                        // Removes the first equal id string, keeping itemIds in step with files.
                        itemIds.remove(audio.getItemId());

                        return;
                    }
                }
            }
        } catch (Throwable e) {
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
        }

        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, audioVK.itemId);
            }
        }, 200);
    }

    /**
     * Checks run in a fixed order: Application.getFile, then the active item, then queue
     * membership through itemIds. The queued check also needs files to be non-null; after stop()
     * files is null and itemIds is empty. Any exception in these checks yields STATUS_NOT_ACTIVE.
     */
    public static int isStatus(String itemId) {
        try {
            if (Application.getFile(itemId) != null) {
                return STATUS_SAVE;
            } else if (activeFile != null && activeFile.getItemId().equals(itemId)) {
                return STATUS_ACTIVE;
            } else if (files != null && itemIds.indexOf(itemId) != -1) {
                return STATUS_QUEUE;
            }
        } catch (Throwable e) {

        }

        return STATUS_NOT_ACTIVE;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null means clients cannot bind to it.
        return null;
    }

    /**
     * Handles three intent shapes. An "audio" extra with "remove" or "stop", or neither (enqueue);
     * a "stop" extra alone, which clears the queue; anything else, including the null intent of a
     * sticky restart, which resumes the queue when storage permission is held and otherwise clears
     * it. START_STICKY asks the system to restart the service after it is killed, and that restart
     * arrives in the last branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (intent != null && intent.hasExtra("audio")) {
            final AudioObject fileModel = AudioObject.parse(intent.getStringExtra("audio"));

            if (fileModel != null) {
                // Items whose from_VK flag is false or whose owner_id is 0 are dropped without any
                // event.
                if (!fileModel.from_VK || fileModel.owner_id == 0) {
                    return START_STICKY;
                }

                // An item with no url raises SHOW_ALERT and is neither queued nor removed.
                if (TextUtils.isEmpty(fileModel.url)) {
                    AppCenter.getInstance().sendEvent(AppCenter.SHOW_ALERT);
                } else {
                    adsCount++;

                    if (intent.hasExtra("remove")) {
                        deleteFile(fileModel);
                    } else if (intent.hasExtra("stop")) {
                        isStop = true;
                    } else {
                        // stop() leaves files null, so the list is recreated before the first add
                        // after a stop.
                        if (files == null) {
                            files = new ArrayList<>();
                        }

                        // There is no duplicate check: queuing the same item twice adds two
                        // entries to files and two to itemIds.
                        files.add(fileModel);
                        itemIds.add(fileModel.getItemId());

                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, fileModel.getItemId());
                            }
                        });

                        // Without storage permission the UI is asked through a requestPermission
                        // event. go() runs only if the callback reports true; otherwise the item
                        // stays queued until a later start command.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
                            go();
                        } else {
                            AppCenter.getInstance().sendEvent(AppCenter.requestPermission, new AppCenter.OnRequestPermission() {
                                @Override
                                public void onRequest(boolean value) {
                                    if (value) {
                                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
                                        go();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else if (intent != null && intent.hasExtra("stop")) {
            // The count is reported as 0 before stop() empties the queue.
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, 0);

            stop();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());

                go();
            } else {
                stop();
            }
        }

        return START_STICKY;
    }

    /**
     * Queued items plus one for the active item. Example: three queued and one active gives 4. The
     * result feeds UPDATE_COUNT events and the notification number.
     */
    private int getSize() {
        int count = 0;

        if (files != null) {
            count = files.size();
        }
        if (activeFile != null) {
            count++;
        }

        return count;
    }

    /**
     * The copy lets state events for the removed items be sent on the UI thread after the fields
     * are cleared. isStop is not raised, so a transfer already in progress keeps writing through
     * its own reference, and the active item gets no event here. If files is already null the loop
     * throws, the fields stay as they were, and only UPDATE_LIST is sent.
     */
    private void stop() {
        try {
            final ArrayList<AudioObject> copy = new ArrayList<>();
            for (AudioObject file : files) {
                copy.add(file);
            }

            itemIds = new ArrayList<>();
            files = null;

            activeFile = null;

            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    for (AudioObject file : copy) {
                        AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, file.getItemId());
                    }

                    copy.clear();
                }
            });
        } catch (Throwable e) {
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
        }
    }

    /**
     * Posts a separate error notification on the UI thread under a random id. The title is artist
     * and title, or the fixed fallback text when audioVK is null.
     */
    private void errorVK(final AudioObject audioVK) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                String title = "ВКонтакте плохо работает";

                try {
                    title = audioVK.artist + " - " + audioVK.title;
                } catch (Throwable e) {

                }

                Intent notificationIntent = new Intent(DownloadService.this, BaseActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0,
                        notificationIntent, 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this);
                mBuilder
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText(title)
                        .setContentIntent(contentIntent)
                        .setContentTitle("Вконтакте висне, попробуйте позже");
                mNotifyManager.notify(Helper.rand(), mBuilder.build());
            }
        });
    }

    /**
     * Sends the state event on the calling thread, or a full list refresh when no item is given,
     * then posts an error notification under a random id so repeated failures each stay visible.
     */
    public void errorAttempts(final AudioObject audioVK) {
        if (audioVK == null) {
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
        } else {
            AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, audioVK.getItemId());
        }

        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(DownloadService.this, BaseActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0,
                        notificationIntent, 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this);
                mBuilder
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText("Не можем скачать файл")
                        .setContentIntent(contentIntent)
                        .setContentTitle("Попробуйте позже");
                mNotifyManager.notify(Helper.rand(), mBuilder.build());
            }
        });
    }

    /**
     * Same pattern as errorAttempts, but with the low-storage texts; the retry loop calls it for
     * DOWNLOAD_NO_SPACE.
     */
    public void errorSpace(final AudioObject audioVK) {
        if (audioVK == null) {
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
        } else {
            AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, audioVK.getItemId());
        }

        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(DownloadService.this, BaseActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0,
                        notificationIntent, 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this);
                mBuilder
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText("Недостаточно памяти")
                        .setContentIntent(contentIntent)
                        .setContentTitle("На устройстве мало памяти.");
                mNotifyManager.notify(Helper.rand(), mBuilder.build());
            }
        });
    }

    /**
     * Same pattern as errorAttempts, with texts telling the user to allow file access in settings.
     */
    public void errorPermission(final AudioObject audioVK) {
        if (audioVK == null) {
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
        } else {
            AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, audioVK.getItemId());
        }

        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(DownloadService.this, BaseActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0,
                        notificationIntent, 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(DownloadService.this);
                mBuilder
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText("Телефон запретил доступ")
                        .setContentIntent(contentIntent)
                        .setContentTitle("Разрешите приложению доступ к файлам (в настройках).");
                mNotifyManager.notify(Helper.rand(), mBuilder.build());
            }
        });
    }

    /**
     * Set while a download job is posted, so that go() never posts a second job. It is cleared on
     * the UI thread after the retry loop ends, or when the job fails.
     */
    private static boolean isDownloading = false;

    /**
     * Item being downloaded. go() takes it from the queue head, the retry loop may replace it with
     * a refetched copy, and the final UI step of each job sets it to null. isStatus, getFiles and
     * updateNotification read it.
     */
    public static AudioObject activeFile = null;
    /**
     * Parallel to files with the same order: every add, remove and clear must touch both, or
     * isStatus reports wrong queue states.
     */
    private static ArrayList<String> itemIds = new ArrayList<>();
    private static ArrayList<AudioObject> files = new ArrayList<>();

    /**
     * Advances the queue. While a job holds isDownloading it only sends the count event and
     * returns, so it can be called repeatedly: from onStartCommand, after each finished job, and
     * from folder-selection callbacks. With an empty or null queue it cancels the progress
     * notification. Any exception while starting a job sends the count and list events and cancels
     * the notification.
     */
    public void go() {
        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());

        try {
            if (files != null && files.size() != 0) {
                if (isDownloading) {
                    return;
                }

                isDownloading = true;
                // Head removed from files and itemIds together to keep the two lists aligned.
                activeFile = files.remove(0);
                itemIds.remove(0);

                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());

                createNotification();

                // Runs on the UI thread after activeFile is set, so the list can redraw the item
                // as active.
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, activeFile.getItemId());
                        } catch (Throwable e) {
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                        }

                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
                    }
                });

                // Recreates the worker if the field is null, sending a list refresh first.
                if (thread == null) {
                    AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);

                    thread = new DispatchQueue("download");
                }
                thread.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cleared at job start so that a stop aimed at an earlier item does
                            // not cancel this one.
                            isStop = false;
                            // The folder is read once per job, so a folder chosen during the
                            // retries only applies to the next job.
                            String path = AppSettings.getInstance().getFolder();

                            boolean nextDownload = true;

                            String title = "No Name";

                            if (activeFile != null) {
                                try {
                                    title = activeFile.artist + " - " + activeFile.title;
                                } catch (Throwable e) {
                                    Log.e(LOG, String.valueOf(e));
                                }
                            }

                            // Up to ten iterations, but download() returns DOWNLOAD_ATTEMPTS once
                            // the attempt index reaches 5. So at most five real requests are made
                            // (i = 0..4), and the sixth pass ends in the DOWNLOAD_ATTEMPTS branch.
                            for (int i = 0; i < 10; i++) {
                                if (isStop) {
                                    nextDownload = true;

                                    break;
                                }

                                try {
                                    // A pause of 1234 ms comes before every attempt, including the
                                    // first.
                                    Thread.sleep(1234);
                                } catch (InterruptedException e) {
                                }

                                int code = download(activeFile, path, i);
                                // Every code other than DOWNLOAD_DONE, a user stop included,
                                // resets BaseActivity.clickTotal and sends SHOW_ADS.
                                if (code != DOWNLOAD_DONE) {
                                    Helper.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            BaseActivity.clickTotal = 0;
                                            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                                        }
                                    });
                                }
                                if (code == DOWNLOAD_DONE) {
                                    done(activeFile);

                                    nextDownload = true;

                                    break;
                                } else if (code == DOWNLOAD_NAME_ERROR) {
                                    activeFile.fileName = Math.abs(activeFile.owner_id) + "_" + activeFile.id + ".mp3";

                                    String notificationText = "Ошибка имени. Пробуем заново";

                                    if (i > 0) {
                                        notificationText += " (Попытка " + i + ")";
                                    }

                                    updateNotification(0, title, notificationText);
                                } else if (code == DOWNLOAD_UNKNOWN_ERROR || code == DOWNLOAD_ERROR_ARI || code == DOWNLOAD_VK_ERROR) {
                                    String notificationText = "ВКонтакте висне. Попробуем получить ссылку на mp3";

                                    if (i > 0) {
                                        notificationText += " (Попытка " + i + ")";
                                    }

                                    updateNotification(0, title, notificationText);

                                    try {
                                        Thread.sleep(1500);
                                    } catch (InterruptedException e) {
                                    }

                                    for (int iq = 0; iq < 5; iq++) {
                                        int left = iq + 1;

                                        String notificationText1 = "Новая попытка через: " + Helper.declOfNum(left, new String[]{"секунду", "секунды", "секунд"});

                                        updateNotification(0, title, notificationText + notificationText1);

                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                        }
                                    }

                                    final AudioObject audioVK = VKAPI.getInstance().getAudio(activeFile.owner_id, activeFile.id);
                                    // No fresh copy: activeFile is cleared before the break, so
                                    // the final UI step sends no state event for this item and
                                    // moves on to the next one.
                                    if (audioVK == null) {
                                        String notificationTextFinal = "Ошибка ВК. Ссылка НЕполучена";

                                        if (i > 0) {
                                            notificationTextFinal += " (Попытка " + i + ")";
                                        }

                                        updateNotification(0, title, notificationTextFinal);

                                        activeFile = null;
                                        nextDownload = true;

                                        break;
                                    } else {
                                        // A fresh copy without a url also ends the job, leaving
                                        // activeFile set for the final step's state event.
                                        if (TextUtils.isEmpty(audioVK.url)) {
                                            errorVK(audioVK);

                                            nextDownload = true;

                                            break;
                                        }

                                        String notificationText2 = "Ссылка получена, пробуем скачивать";

                                        if (i > 0) {
                                            notificationText2 += " (Попытка " + i + ")";
                                        }

                                        updateNotification(0, title, notificationText2);

                                        // The loop continues with the refetched object, so the
                                        // next download() call uses its new url and fields.
                                        activeFile = audioVK;

                                        Helper.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    errorVK(audioVK);
                                                } catch (Throwable e) {

                                                }
                                            }
                                        });
                                    }
                                } else if (code == DOWNLOAD_NO_URL) {
                                    // Ends the job and moves on to the next item.
                                    String notificationText = "Ошибка ВК. Ссылка НЕполучена";

                                    if (i > 0) {
                                        notificationText += " (Попытка " + i + ")";
                                    }

                                    updateNotification(0, title, notificationText);

                                    errorVK(activeFile);

                                    nextDownload = true;

                                    break;
                                } else if (code == DOWNLOAD_STOP) {
                                    // A stop ends only the current item; the final UI step clears
                                    // activeFile and go() takes the next queued item.
                                    updateNotification(0, title, "Остановка загрузки");

                                    nextDownload = true;

                                    break;
                                } else if (code == DOWNLOAD_ATTEMPTS || code == DOWNLOAD_UNKNOWN_ERROR) {
                                    String notificationText = "ВКонтакте лагает. Мы не можем скачать песню";

                                    if (i > 0) {
                                        notificationText += " (Попытка " + i + ")";
                                    }

                                    updateNotification(0, title, notificationText);

                                    errorAttempts(activeFile);

                                    nextDownload = true;

                                    break;
                                } else if (code == DOWNLOAD_NO_SPACE) {
                                    updateNotification(0, title, "Недосточно памяти на устройстве");

                                    errorSpace(activeFile);

                                    // This is the only branch that leaves nextDownload false.
                                    // activeFile and isDownloading stay set, so later go() calls
                                    // return early and the queue does not advance.
                                    nextDownload = false;

                                    break;
                                } else if (code == DOWNLOAD_PERMISSION || code == DOWNLOAD_FOLDER_ERROR || code == DOWNLOAD_NO_FILE) {
                                    if (code == DOWNLOAD_PERMISSION) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            Helper.runOnUIThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppCenter.getInstance().sendEvent(AppCenter.selectFolder, new AppCenter.OnSelectFolder() {
                                                        @Override
                                                        public void newFolder(String currentFolder) {
                                                            go();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }

                                    if (i == 0) {
                                        Helper.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(Application.context, "Телефон запретил доступ. Если музыку не скачает, перезагрузите телефон.", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    String notificationText = "Проблема доступа к папке на телефоне";

                                    if (i > 0) {
                                        notificationText += " (Попытка " + i + ")";
                                    }

                                    updateNotification(0, title, notificationText);

                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                    }

                                    for (int iq = 0; iq < 5; iq++) {
                                        int left = iq + 1;

                                        updateNotification(0, title, "Новая попытка через: " + Helper.declOfNum(left, new String[]{"секунду", "секунды", "секунд"}) + " (Попытка " + i + ")");

                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }

                                // Only the branches that continue the loop get here: name error,
                                // refetched link, and folder or permission problems.
                                nextDownload = true;
                            }

                            // Order matters in the UI step: isDownloading must be false before
                            // go() runs, or go() would return early and the queue would stall.
                            if (nextDownload) {
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (activeFile != null) {
                                                AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, activeFile.getItemId());
                                            }
                                            activeFile = null;
                                            isDownloading = false;
                                        } catch (Throwable e) {
                                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                                        }

                                        go();
                                    }
                                });
                            } else {
                                // Out-of-space path: state is left as it is and only the list is
                                // refreshed.
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                                    }
                                });
                            }
                        } catch (Throwable e) {
                            // A stop clears activeFile under a waiting job, which then fails here;
                            // the busy flag is cleared so that the queue goes on.
                            isDownloading = false;
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
                            mNotifyManager.cancel(nid);

                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                        }
                    }
                });
            } else {
                mNotifyManager.cancel(nid);
            }
        } catch (Throwable e) {
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_COUNT, getSize());
            mNotifyManager.cancel(nid);

            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
        }
    }

    /**
     * Shows the progress notification with an indeterminate bar until the first determinate
     * update. With no active item it only refreshes the list and returns.
     */
    public void createNotification() {
        if (activeFile == null) {
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);

            return;
        }

        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String title = activeFile.artist + " - " + activeFile.title;
                    mBuilder.setProgress(100, 0, true).setContentTitle(title)
                            .setContentText("Начинаю загрузку")
                            .setContentIntent(contentIntent);
                    mNotifyManager.notify(nid, mBuilder.build());
                } catch (Throwable e) {
                    AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                }
            }
        });
    }

    /**
     * Runs on the UI thread. It updates the player's copy of the item so playback can use the
     * saved file, then sends the item's state event and posts a completion notification.
     */
    public void done(final AudioObject fileModel) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (fileModel != null) {
                    final VKPlayer player = VKPlayer.getInstance();
                    player.updateItem(fileModel);

                    final String title = fileModel.artist + " - " + fileModel.title;
                    AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, fileModel.getItemId());

                    // Its own id and a plain (not ongoing) builder: go() cancels nid as soon as
                    // the queue is empty, which took "Загружено" away at once.
                    mNotifyManager.notify(nid + 1, new NotificationCompat.Builder(DownloadService.this)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(title)
                            .setContentText("Загружено")
                            .setContentIntent(contentIntent).build());
                }
            }
        });
    }

    /**
     * Size of the read buffer, although the read loop asks for at most 1024 bytes per call.
     */
    private static final int BUFFER_SIZE = 1024 * 128;

    /**
     * Returns one of the DOWNLOAD_ codes. attempt is the zero-based attempt index from the retry
     * loop.
     */
    private int download(final AudioObject fileModel, String path, int attempt) {
        // An empty url on entry ends the retry loop at once through DOWNLOAD_ATTEMPTS, after
        // raising the error notification.
        if (TextUtils.isEmpty(fileModel.url)) {
            errorVK(fileModel);

            return DOWNLOAD_ATTEMPTS;
        }

        if (attempt >= 5) {
            return DOWNLOAD_ATTEMPTS;
        }

        if (fileModel == null) {
            return DOWNLOAD_NO_URL;
        }
        if (TextUtils.isEmpty(fileModel.url)) {
            return DOWNLOAD_NO_URL;
        }

        RandomAccessFile outFile = null;
        OutputStream outStream = null;
        BufferedInputStream input = null;

        // A null folder yields DOWNLOAD_PERMISSION, which sends the retry loop to its
        // folder-access branch.
        if (path == null) {
            return DOWNLOAD_PERMISSION;
        }

        try {
            long downloadOffset = 0;

            URL url = new URL(fileModel.url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // A connect timeout of 14 s and a read timeout of 20 s. A timeout raises
            // SocketTimeoutException, which the catch maps to DOWNLOAD_VK_ERROR.
            urlConnection.setConnectTimeout(14000);
            urlConnection.setReadTimeout(20000);

            // The API user agent is sent only on the first attempt; later attempts use the
            // connection's default.
            if (attempt == 0) {
                urlConnection.setRequestProperty("User-Agent", VKAPI.USER_AGENT);
            }

            urlConnection.connect();

            // A Location header containing "404" returns DOWNLOAD_ERROR_ARI, which the loop
            // handles by refetching the link. Without the header, contains() throws on null and
            // the inner catch swallows it, so normal responses carry on.
            try {
                String headUrl = urlConnection.getHeaderField("Location");
                if (headUrl == null) {
                    headUrl = urlConnection.getHeaderField("location");
                }

                if (headUrl.contains("404")) {
                    return DOWNLOAD_ERROR_ARI;
                }
            } catch (Throwable e) {
            }

            long lengthOfFile = urlConnection.getContentLength();
            lengthOfFile += downloadOffset;

            String fileName = null;

            InputStream inputStream = urlConnection.getInputStream();
            // The item's size is taken from the declared content length of the response.
            fileModel.size = lengthOfFile;

            input = new BufferedInputStream(inputStream);

            boolean isSAF = false;

            if (path.startsWith("content://")) {
                isSAF = true;

                DocumentFile pickedDir = DocumentFile.fromTreeUri(Application.context, Uri.parse(path));
                DocumentFile newFile = pickedDir.createFile("audio/mp3", fileModel.fileName);
                outStream = getContentResolver().openOutputStream(newFile.getUri());

                fileName = String.valueOf(newFile.getUri());
            } else {
                // Plain folder: it counts as failing when it cannot be written, or when it does
                // not exist and mkdir fails. A successful mkdir clears the failure even if
                // canWrite was false.
                File folder = new File(path);

                boolean folderFails = false;

                if (!folder.canWrite()) {
                    folderFails = true;
                }

                if (!folder.exists()) {
                    if (folder.mkdir()) {
                        folderFails = false;
                    } else {
                        folderFails = true;
                    }
                }

                // On KitKat and later, with external storage mounted, a failing folder falls back
                // to a fixed folder at the storage root. A newly created one is also saved as the
                // folder setting. If the fallback cannot be used, the original folder stays and
                // any write error is mapped in the catch.
                if (folderFails && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        File sdcard = Environment.getExternalStorageDirectory();

                        File musicFolder = new File(sdcard.getAbsolutePath() + "/VK Music");
                        if (!musicFolder.exists()) {
                            if (musicFolder.mkdir()) {
                                AppSettings.getInstance().setFolder(musicFolder.getAbsolutePath());

                                folder = musicFolder;
                            }
                        } else {
                            if (musicFolder.canWrite()) {
                                folder = musicFolder;
                            }
                        }
                    }
                }

                File outputFileCache = new File(folder, fileModel.fileName);

                // A name with path parts that resolves outside the folder, for example "../x.mp3",
                // is replaced by the id-based name, so the file is written inside the chosen
                // folder.
                if (!isInsideFolder(folder, outputFileCache)) {
                    fileModel.fileName = Math.abs(fileModel.owner_id) + "_" + fileModel.id + ".mp3";
                    outputFileCache = new File(folder, fileModel.fileName);
                }

                // An older file with the same name is deleted first, so a new download replaces it
                // instead of writing over its head.
                try {
                    if (outputFileCache.exists()) {
                        outputFileCache.delete();
                    }
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                }

                String contentRange = urlConnection.getHeaderField("content-range");

                if (contentRange != null) {
                    // Skips the first six characters and takes the text before the first dash.
                    // Example: "bytes 1000-1999/5000" gives an offset of 1000, which the file is
                    // then seeked to.
                    String[] bits = contentRange.substring("bytes=".length()).split("-");
                    downloadOffset = Long.valueOf(bits[0]);
                }

                if (contentRange == null) {
                    if (outputFileCache.exists()) {
                        outputFileCache.delete();
                    }
                }

                // Opened read-write and positioned at the offset; with no content-range header the
                // offset is 0 and writing starts at byte 0.
                outFile = new RandomAccessFile(outputFileCache, "rw");
                outFile.seek(downloadOffset);

                fileName = outputFileCache.getAbsolutePath();
            }

            byte data[] = new byte[BUFFER_SIZE];

            long total = 1;
            long dx = 1;
            int last_progress = 1;
            int speed = 0;
            int time = 0;
            long lastUpdateTime = 1;
            int count;

            lastUpdateTime = System.currentTimeMillis();
            long startTime = System.currentTimeMillis();

            // Stops at end of stream or as soon as last_progress reaches 100, reading at most 1024
            // bytes per call.
            while ((count = input.read(data, 0, 1024)) != -1 && last_progress != 100) {
                // Checked on every read: on a stop the output and input are closed and the partial
                // file is left where it is.
                if (isStop) {
                    if (isSAF) {
                        outStream.close();
                    } else {
                        outFile.close();
                    }
                    input.close();

                    return DOWNLOAD_STOP;
                }

                downloadOffset += count;
                dx += count;
                total += count;

                long now = System.currentTimeMillis();
                if (now - lastUpdateTime > MIN_UPDATE_TIME) {
                    // Percent from bytes written so far. Example: 2,500,000 of 5,000,000 gives 50.
                    last_progress = (int) (downloadOffset * 100 / lengthOfFile);

                    // Bytes since the last update times 8, divided by milliseconds, gives kilobits
                    // per second. Example: 250,000 bytes over 1,000 ms gives 2,000. dx is reset to
                    // 0 after each update.
                    speed = (int) (dx * 8 / (now - lastUpdateTime));
                    // Remaining seconds are the remaining bytes times the ms since start, divided by
                    // the bytes since start, then by 1000. Example: length 5,000,000, offset
                    // 1,000,000 after 2,000 ms gives 4,000,000 * 2,000 / 1,000,000 / 1000 = 8 s.
                    // total starts at 1, so no link is too slow for this division.
                    time = (int) ((lengthOfFile - downloadOffset) * (now - startTime) / total / 1000);

                    String sizeFormat = Helper.size(lengthOfFile);
                    final String infoText = last_progress + "% | " + sizeFormat + " | " +
                            "Осталось " + duration(time);

                    updateNotification(last_progress, fileModel.artist + " - " + fileModel.title, infoText);
                    lastUpdateTime = now;
                    dx = 0;
                }

                if (isSAF) {
                    outStream.write(data, 0, count);
                } else {
                    outFile.write(data, 0, count);
                }

                // Recomputed after every write, so reaching 100 ends the loop before the next
                // read.
                last_progress = (int) (downloadOffset * 100 / lengthOfFile);
            }

            // Records the saved path, or the document uri in storage-access mode.
            fileModel.file = fileName;
            Log.e("FilePathDownl", String.valueOf(fileModel.file));

            // For a local file, if the item's isFile() reports false after writing, the result is
            // DOWNLOAD_VK_ERROR and the loop tries to refetch the link.
            if (!isSAF && !fileModel.isFile()) {
                progress = 0;
                outFile.close();
                input.close();

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            errorVK(fileModel);
                        } catch (Throwable e) {

                        }
                    }
                });

                return DOWNLOAD_VK_ERROR;
            }

            // Completion time from Helper.getUnix() is stored on the item.
            fileModel.date = Helper.getUnix();

            progress = 0;

            Log.e("download", String.valueOf(fileModel));

            if (isSAF) {
                outStream.close();
            } else {
                outFile.close();
            }
            input.close();

            // The item is registered with VKStorage and sent to the media scanner only when
            // isFile() holds. DOWNLOAD_DONE is returned in either case.
            if (fileModel.isFile()) {
                Log.e("FilePathDownl", String.valueOf(fileModel));

                VKStorage.getInstance().addFile(fileModel);

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, fileModel.getItemId());
                        } catch (Throwable e) {

                        }

                        // Tell the media scanner about the new file so that it is immediately available to the user.
                        try {
                            MediaScannerConnection.scanFile(DownloadService.this, new String[]{fileModel.file}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                        } catch (Throwable e) {
                            // If scanFile throws, the older scan broadcast is sent for the item's
                            // uri instead.
                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            mediaScanIntent.setData(fileModel.getUri());
                            Application.context.sendBroadcast(mediaScanIntent);
                        }
                    }
                });
            }

            return DOWNLOAD_DONE;
        } catch (Throwable e) {
            // Each stream that was opened is closed on its own, and close failures are ignored, so
            // one failure does not leave the others open.
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (Throwable i) {
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Throwable i) {
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (Throwable i) {
                }
            }

            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);

            // toString includes the exception class name, so class names as well as errno texts
            // are matched. The first match wins: a message containing "ENOENT" gives
            // DOWNLOAD_NAME_ERROR even when the class is FileNotFoundException.
            String errors = e.toString();

            // Map the failure text to a result code for the retry loop
            if (errors.contains("MANAGE_DOCUMENTS")) {
                // On Lollipop and later the user is asked to pick a folder, and a toast is shown.
                // Older systems switch the folder setting to the app's files directory. Both
                // return DOWNLOAD_ERROR_ARI, which the loop treats as a link problem.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCenter.getInstance().sendEvent(AppCenter.selectFolder, new AppCenter.OnSelectFolder() {
                                @Override
                                public void newFolder(String currentFolder) {
                                    go();
                                }
                            });

                            Toast.makeText(Application.context, "Нажмите \"Выбрат\"", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    AppSettings.getInstance().setFolder(Helper.getFilesDirFixed().getAbsolutePath());
                }

                return DOWNLOAD_ERROR_ARI;
            } else if (errors.contains("ENOSPC") || errors.contains("OutOfMemoryError")) {
                // OutOfMemoryError is also mapped to DOWNLOAD_NO_SPACE, which leaves the queue
                // holding this item.
                return DOWNLOAD_NO_SPACE;
            } else if (errors.contains("EINVAL") || errors.contains("ENOENT") || errors.contains("ENAMETOOLONG")) {
                return DOWNLOAD_NAME_ERROR;
            } else if (errors.contains("EACCES")) {
                return DOWNLOAD_PERMISSION;
            } else if (errors.contains("404") || errors.contains("NullPointerException") || errors.contains("ArrayIndexOutOfBoundsException") ||
                    errors.contains("IOException") || errors.contains("EOFException") || errors.contains("SSLException") ||
                    errors.contains("SocketException") || errors.contains("SSLHandshakeException") || errors.contains("UnknownHostException") ||
                    errors.contains("ProtocolException") || errors.contains("SocketTimeoutException") || errors.contains("ConnectException") ||
                    errors.contains("EBADF")) {
                return DOWNLOAD_VK_ERROR;
            } else if (errors.contains("ArithmeticException")) {
                return DOWNLOAD_ERROR_ARI;
            } else if (errors.contains("EDQUOT") || errors.contains("EROFS") || errors.contains("FileNotFoundException")) {
                return DOWNLOAD_FOLDER_ERROR;
            } else {
                return DOWNLOAD_UNKNOWN_ERROR;
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. Appending the separator keeps
     * "/music2/a.mp3" from counting as inside "/music". An IOException from getCanonicalPath goes
     * to download's catch and is mapped there.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Posts to the UI thread and also publishes the percent as the static progress and as a
     * downloadProgress event for the active item. If activeFile is null, the exception is
     * swallowed and the notification is not updated. Status texts pass 0, which shows an empty
     * determinate bar, and the notification number shows the queue size.
     */
    private void updateNotification(final int progress, final String title, final String text) {
        try {
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadService.progress = progress;

                        AppCenter.getInstance().sendEvent(AppCenter.downloadProgress, progress, activeFile.getItemId());

                        mBuilder.setNumber(getSize())
                                .setProgress(100, progress, false).setContentTitle(title).setContentText(text)
                                .setContentIntent(contentIntent);
                        mNotifyManager.notify(nid, mBuilder.build());
                    } catch (Throwable e) {

                    }
                }
            });
        } catch (Throwable e) {

        }
    }

    /**
     * Joins day, hour, minute and second parts, each with a unit word picked by Helper.declOfNum
     * for its count. Example: 3,725 s gives 1 hour, 2 minutes and 5 seconds; 90,061 s gives one of
     * each. The seconds part is always included, even for a count of 0.
     */
    private String duration(int seconds) {
        String duration = "";

        if (seconds >= 86400) {
            int count = seconds / 86400;

            String msg = Helper.declOfNum(count, new String[]{"день", "дня", "дней"});

            duration += msg + " ";
        }

        if (seconds >= 3600) {
            // The remainder after whole days keeps the hour count below 24; the minute step
            // likewise uses seconds % 3600.
            int count = (seconds % 86400) / 3600;

            String msg = Helper.declOfNum(count, new String[]{"час", "часа", "часов"});

            duration += msg + " ";
        }

        if (seconds >= 60) {
            int count = (seconds % 3600) / 60;

            String msg = Helper.declOfNum(count, new String[]{"минута", "минуты", "минут"});

            duration += msg + " ";
        }

        {
            int count = seconds % 60;

            String msg = Helper.declOfNum(count, new String[]{"секунда", "секунды", "секунд"});

            duration += msg;
        }

        return duration;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels only the progress notification; completion and error notifications stay.
        mNotifyManager.cancel(nid);
    }
}
