/*
 * Turns media-button presses and broadcast actions into calls on the VKPlayer singleton. A
 * media-button intent is unpacked into its KeyEvent and dispatched by key code. The package's own
 * play, pause, next, previous and close actions, and the system's audio-becoming-noisy broadcast,
 * are matched by action string.
 */
package join.condi.audios.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MusicPlayerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            if (intent.getExtras() != null) {
                // The key event travels as the EXTRA_KEY_EVENT extra. A missing extra or missing
                // event falls through without any player call.
                KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // Only ACTION_DOWN is acted on. A single press also delivers an ACTION_UP event,
                // so handling both would toggle or skip twice per press.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        // The headset hook and play/pause keys share one toggle: a status of 2
                        // resumes playback and any other status pauses.
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // status 2 means the player is paused
                            if(VKPlayer.statusAudio == 2){
                                VKPlayer.getInstance().play();
                            } else {
                                VKPlayer.getInstance().pause();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            VKPlayer.getInstance().play();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            VKPlayer.getInstance().pause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            VKPlayer.getInstance().next();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            VKPlayer.getInstance().prev();
                            break;
                    }
                }
            }
        } else if(intent.getAction().equals("join.condi.audios.player.play")){
            VKPlayer.getInstance().play();
        } else if(intent.getAction().equals("join.condi.audios.player.pause") || intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")){
            VKPlayer.getInstance().pause();
        } else if(intent.getAction().equals("join.condi.audios.player.next")){
            VKPlayer.getInstance().next();
        } else if(intent.getAction().equals("join.condi.audios.player.close")){
            // Close ends the player through finish() rather than pause().
            VKPlayer.getInstance().finish();
        } else if(intent.getAction().equals("join.condi.audios.player.previous")){
            VKPlayer.getInstance().prev();
        }
    }
}
