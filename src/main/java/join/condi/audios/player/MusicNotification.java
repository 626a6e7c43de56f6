/*
 * Keeps a foreground notification in step with VKPlayer's current track. The service registers for
 * the player-state and playlist events when it is created, rebuilds the notification on every
 * start command and every event, and unregisters when it is destroyed. Each rebuild reads
 * VKPlayer.currentAudio and VKPlayer.statusAudio afresh, so the notification holds no state of its
 * own. Button taps go out as broadcasts to MusicPlayerReceiver, with action names under
 * join.condi.audios.player.
 */
package join.condi.audios.player;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import join.condi.audios.AppCenter;
import join.condi.audios.BaseActivity;
import join.condi.audios.R;
import join.condi.audios.sdk.objects.AudioObject;

/**
 * Ongoing notification for the current track, with previous, play/pause, next and close buttons
 * that reach MusicPlayerReceiver. It is redrawn on every start and on every player event, and it
 * goes away with the service once the player has finished.
 */
public class MusicNotification extends Service implements AppCenter.AppListener {
    /**
     * DownloadService uses 1 for its progress and 1 to 534 for its errors.
     */
    private static final int NOTIFICATION_ID = 1000;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered here and removed in onDestroy with the same two ids; a registration left
        // behind would keep calling update on a destroyed service.
        AppCenter.getInstance().addObserver(this, AppCenter.audioStateUpdate);
        AppCenter.getInstance().addObserver(this, AppCenter.PLAYLIST);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        update();
        // Not sticky: if the system kills the service, it is not recreated, and the notification
        // comes back only when something starts the service again.
        return START_NOT_STICKY;
    }

    @Override
    public void onEvent(int id, Object... args) {
        // The event id and its arguments are ignored; every event redraws the whole notification
        // from VKPlayer's fields.
        update();
    }

    @Override
    public void onDestroy() {
        AppCenter.getInstance().removeObserver(this, AppCenter.audioStateUpdate);
        AppCenter.getInstance().removeObserver(this, AppCenter.PLAYLIST);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void update() {
        AudioObject audio = VKPlayer.currentAudio;

        // With no track, the notification is cancelled and dropped from the foreground, and
        // stopSelf then leads to onDestroy, which removes the observers.
        if (audio == null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            stopForeground(true);
            stopSelf();
            return;
        }

        // Loading and playing offer a pause, a paused track offers play.
        boolean paused = VKPlayer.statusAudio == 2;
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside any
        // activity context.
        Intent open = new Intent(this, BaseActivity.class).setAction("join.condi.audios.player.open")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The channel id is "player". The subtext shows only while statusAudio is 0. Ongoing means
        // the user cannot swipe the notification away, so the close action is the way out.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "player")
                .setSmallIcon(R.drawable.ic_music)
                .setContentTitle(audio.title)
                .setContentText(audio.artist)
                .setSubText(VKPlayer.statusAudio == 0 ? "Загрузка…" : null)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(android.R.drawable.ic_media_previous, "Назад", action("previous"))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        paused ? "Играть" : "Пауза", action(paused ? "play" : "pause"))
                .addAction(android.R.drawable.ic_media_next, "Далее", action("next"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Закрыть", action("close"));

        // Every update posts under the same id, so it replaces the notification shown before
        // rather than adding another.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * All buttons use request code 0, so only the differing action string keeps their
     * PendingIntents apart. Two buttons with the same name would share one PendingIntent.
     */
    private PendingIntent action(String name) {
        Intent intent = new Intent("join.condi.audios.player." + name).setClass(this, MusicPlayerReceiver.class);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
