/*
 * Overrides only setProgress. With no track, or a duration of 0, the previous max stays in place.
 */
package join.condi.audios.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import join.condi.audios.player.VKPlayer;

/**
 * Player seek bar whose progress is in seconds. Nothing else sets its max, so each setProgress
 * first takes the current track's duration as the max, and the bar spans the whole track.
 */
public class SeekBarView extends SeekBar {
    public SeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (VKPlayer.currentAudio != null && VKPlayer.currentAudio.duration > 0)
            setMax(VKPlayer.currentAudio.duration);
        // super runs after setMax, so the progress is clamped against the new track's max.
        super.setProgress(progress);
    }
}
