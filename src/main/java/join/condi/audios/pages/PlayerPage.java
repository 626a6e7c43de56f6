/*
 * Shows the full-screen player for the audio held in VKPlayer's static state, and lets the user
 * control playback, download it, add it to or delete it from their audio list, and open related
 * pages. onViewPage inflates the layout and sets up the toolbar; onCreatePage finds the views,
 * wires their click and seek listeners, starts the progress timer and draws everything once with
 * update. While connected, AppCenter events reach onEvent, which redraws or moves the download
 * ring. The page keeps no copy of the audio: each redraw reads VKPlayer.currentAudio, statusAudio,
 * isRandom and isReplay and DownloadService's active file and progress. A Timer thread moves the
 * seek bar and shares the isUserSeekBar flag with the seek listener.
 */
package join.condi.audios.pages;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.Application;
import join.condi.audios.Helper;
import join.condi.audios.R;
import join.condi.audios.SizesLoader;
import join.condi.audios.UI;
import join.condi.audios.downloader.DownloadService;
import join.condi.audios.player.VKPlayer;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.views.AppBar;
import join.condi.audios.views.DonutProgress;
import join.condi.audios.views.SeekBarView;

public class PlayerPage extends Page implements AppCenter.AppListener {

    private TextView title, artist, size, duration, duration_end, bitrate;
    private ImageView cover, play;
    private ImageView add;
    private ImageView download;
    /**
     * Ring that takes the download button's place while the current audio is downloading; the code
     * keeps one of the two visible and the other gone.
     */
    private DonutProgress progress;

    private View shuffle, replay;
    private AppBar toolbar;

    private SeekBarView seekBarView;

    /**
     * Redraws every control from the player's static state. Any throwable in the first block, such
     * as a null currentAudio, closes the page and skips the rest.
     */
    private void update() {
        try {
            seekBarView.setProgress(VKPlayer.getInstance().getCurrentDuration());
            title.setText(VKPlayer.currentAudio.title);
            artist.setText(VKPlayer.currentAudio.artist);
            // Status 1 shows the pause icon and 2 the play icon; any other value also shows pause,
            // and the play click handler ignores it.
            switch (VKPlayer.statusAudio) {
                case 1:
                    this.play.setImageResource(R.drawable.ic_black_pause);
                    break;
                case 2:
                    this.play.setImageResource(R.drawable.ic_black_play);
                    break;
                default:
                    this.play.setImageResource(R.drawable.ic_black_pause);
                    break;
            }

            // A file already on disk shows the check icon and hides the ring, but the second block
            // below can show the ring again if this audio is also the active download.
            this.download.setImageResource(Application.isFile(VKPlayer.currentAudio.getItemId()) ? R.drawable.ic_action_check : R.drawable.ic_action_dw);
            if (Application.isFile(VKPlayer.currentAudio.getItemId())) {
                this.progress.setVisibility(View.GONE);
                this.download.setVisibility(View.VISIBLE);
            }

            // Same ownership test as the add click handler: an audio owned by the logged-in user
            // gets the delete icon, others get the plus icon.
            this.add.setImageResource(VKPlayer.currentAudio.owner_id == VKAPI.userId ? R.drawable.ic_action_delete : R.drawable.ic_action_plus);
            this.cover.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

            updateReplay();
            updateShuffle();

            if (AppSettings.showSize) {
                // The loader fills the size and bitrate views for this audio; with the setting
                // off, both are blanked.
                sizesLoader.display(VKPlayer.currentAudio, size, bitrate);
            } else {
                size.setText("");
                bitrate.setText("");
            }
        } catch (Throwable t) {
            finish();
            return;
        }
        // Kept apart from the first block, so a failure reading the active download leaves the
        // rest of the page drawn instead of closing it.
        try {
            // The ring is shown only when the current audio is DownloadService's active file, and
            // it starts at that service's stored progress.
            if (VKPlayer.currentAudio.getItemId().equals(DownloadService.activeFile.getItemId())) {
                this.progress.setVisibility(View.VISIBLE);
                this.progress.setProgress(DownloadService.progress);
                this.download.setVisibility(View.GONE);
            } else {
                this.progress.setVisibility(View.GONE);
                this.download.setVisibility(View.VISIBLE);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public View onViewPage(LayoutInflater inflater, ViewGroup viewGroup) {
        // attachToRoot is false because the page returns the view itself for its container to
        // attach.
        View base = inflater.inflate(R.layout.player_layout, viewGroup, false);

        bitrate = base.findViewById(R.id.bitrate);
        size = base.findViewById(R.id.size);
        this.duration_end = base.findViewById(R.id.duration_end);
        this.duration = base.findViewById(R.id.duration);
        this.toolbar = base.findViewById(R.id.toolbar);
        toolbar.setBack();
        toolbar.removePlayer();
        toolbar.inflateMenu(R.menu.text);
        // Returns true only when the lyrics page event was sent; if reading currentAudio throws,
        // it falls through to false.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_text) {
                    try {
                        AppCenter.getInstance().sendEvent(AppCenter.pageOpen, TextPage.newInstance(VKPlayer.currentAudio.lyrics_id));
                        return true;
                    } catch (Throwable ignored) {
                    }
                }
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle("Плеер");

        // The container fills the parent but starts 56 dp down, leaving the top strip free.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, UI.dp(56.0f), 0, 0);
        base.findViewById(R.id.container).setLayoutParams(params);

        base.setBackgroundColor(Color.WHITE);

        return base;
    }

    /**
     * Created in onCreatePage before the first update, which uses it only when
     * AppSettings.showSize is set.
     */
    private SizesLoader sizesLoader;

    @Override
    public void onCreatePage(Bundle arguments) {
        this.sizesLoader = new SizesLoader();
        replay = findViewById(R.id.replay);
        shuffle = findViewById(R.id.shuffle);
        download = (ImageView) findViewById(R.id.download);

        this.title = (TextView) findViewById(R.id.title);
        this.artist = (TextView) findViewById(R.id.artist);
        this.cover = (ImageView) findViewById(R.id.cover);
        // The cover drawable is multiplied by gray here and again on each update.
        this.cover.getDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        this.play = (ImageView) findViewById(R.id.play);
        this.add = (ImageView) findViewById(R.id.add);
        this.progress = (DonutProgress) findViewById(R.id.progress);

        // Starts DownloadService with the current audio's string form under the "audio" key, then
        // swaps the button for a ring at 0. The swap comes after startService, so a failure leaves
        // the button in place.
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent downloader = new Intent(Application.context, DownloadService.class);
                    downloader.putExtra("audio", VKPlayer.currentAudio.toString());
                    Application.context.startService(downloader);
                    progress.setVisibility(View.VISIBLE);
                    download.setVisibility(View.GONE);
                    progress.setProgress(0);
                } catch (Throwable ignored) {
                }
            }
        });
        // Toggles the audio in the user's list. On delete the icon flips before the storage call;
        // on add it flips only after the call returns.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (VKPlayer.currentAudio.owner_id == VKAPI.userId) {
                        add.setImageResource(R.drawable.ic_action_plus);
                        VKStorage.getInstance().delete(VKPlayer.currentAudio.id);
                    } else {
                        VKStorage.getInstance().add(VKPlayer.currentAudio.owner_id, VKPlayer.currentAudio.id);
                        add.setImageResource(R.drawable.ic_action_delete);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        // Shuffle and replay flip static player flags, so the change carries over to the player,
        // not just this page.
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKPlayer.isRandom = !VKPlayer.isRandom;
                updateShuffle();
            }
        });
        // Acts only for status 1 (pause) and 2 (play); other statuses leave the click without
        // effect.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (VKPlayer.statusAudio) {
                    case 1:
                        VKPlayer.getInstance().pause();
                        break;
                    case 2:
                        VKPlayer.getInstance().play();
                        break;
                }
            }
        });
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKPlayer.isReplay = !VKPlayer.isReplay;
                updateReplay();
            }
        });
        findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKPlayer.getInstance().prev();
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VKPlayer.getInstance().next();
            }
        });
        // The list and similar buttons open other pages through an AppCenter pageOpen event
        // instead of starting them directly.
        findViewById(R.id.list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCenter.getInstance().sendEvent(AppCenter.pageOpen, PlayListPage.newInstance());
            }
        });
        findViewById(R.id.similar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppCenter.getInstance().sendEvent(AppCenter.pageOpen, ListPage.similar(VKPlayer.currentAudio.owner_id, VKPlayer.currentAudio.id));
                } catch (Throwable ignored) {
                }
            }
        });

        // Placeholders shown until the first progress change fills in the real times.
        this.duration.setText("00:00");
        this.duration_end.setText("-00:00");

        seekBarView = (SeekBarView) findViewById(R.id.seekBar);
        seekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Records whether playback was running when a drag ended, so the player can be resumed
            // after the seek.
            private boolean isPlay = false;

            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                // With status 0 every change, by the user or the timer, snaps the bar back to 0.
                if (VKPlayer.statusAudio == 0)
                    seekBar.setProgress(0);
                else {
                    try {
                        duration.setText(Helper.duration(progress));
                        // Remaining time is the distance from the audio's full duration: for
                        // example, progress 70 on an audio of duration 200 shows "-" followed by
                        // Helper.duration(130).
                        duration_end.setText("-" + Helper.duration(Math.abs(progress - VKPlayer.currentAudio.duration)));
                    } catch (Throwable ignored) {
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the timer from moving the bar while the user drags it.
                isUserSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Playback state is read before the seek, and play is called again after
                // setCurrentDuration if it was running.
                isPlay = VKPlayer.getInstance().isPlay();
                VKPlayer.getInstance().setCurrentDuration(seekBar.getProgress());

                if (isPlay) VKPlayer.getInstance().play();

                // Cleared only after the seek has been applied, so the timer resumes from the new
                // position.
                isUserSeekBar = false;
            }
        });

        // Timer first, then a full redraw so the page shows current state at once.
        startProgressTimer();
        update();
    }

    private void updateReplay() {
        // Full opacity when on, half when off; updateShuffle uses the same rule.
        ViewCompat.setAlpha(replay, VKPlayer.isReplay ? 1 : 0.5f);
    }

    private void updateShuffle() {
        ViewCompat.setAlpha(shuffle, VKPlayer.isRandom ? 1 : 0.5f);
    }

    @Override
    public void onConnectApp() {
        // Subscribes to four events, and onDisconnectApp removes the same four.
        AppCenter.getInstance().addObserver(this, AppCenter.audioStateUpdate);
        AppCenter.getInstance().addObserver(this, AppCenter.downloadProgress);
        AppCenter.getInstance().addObserver(this, AppCenter.SET_DOWNLOAD);
        AppCenter.getInstance().addObserver(this, AppCenter.UPDATE_LIST);
    }

    @Override
    public void onDisconnectApp() {
        // The timer is stopped first so no more seek-bar updates are queued once the page
        // disconnects.
        stopProgressTimer();
        AppCenter.getInstance().removeObserver(this, AppCenter.UPDATE_LIST);
        AppCenter.getInstance().removeObserver(this, AppCenter.audioStateUpdate);
        AppCenter.getInstance().removeObserver(this, AppCenter.downloadProgress);
        AppCenter.getInstance().removeObserver(this, AppCenter.SET_DOWNLOAD);
    }

    @Override
    public boolean onBackClick() {
        return false;
    }

    @Override
    public void onEvent(int n, Object... args) {
        // These three events all mean a full redraw.
        if (n == AppCenter.UPDATE_LIST || n == AppCenter.SET_DOWNLOAD || n == AppCenter.audioStateUpdate) {
            update();
        } else if (n == AppCenter.downloadProgress) {
            // args[0] is the download percentage and args[1] the item id; String.valueOf lets it
            // be compared with getItemId as a string.
            int progress = (int) args[0];
            String id = String.valueOf(args[1]);
            try {
                // The ring shows and moves only for a download of the current audio.
                if (VKPlayer.currentAudio.getItemId().equals(id)) {
                    if (this.progress.getVisibility() == View.GONE) {
                        this.progress.setVisibility(View.VISIBLE);
                    }
                    this.progress.setProgress(progress);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static PlayerPage newInstance() {
        return new PlayerPage();
    }

    /**
     * Lock held by each timer tick, so tick bodies never overlap.
     */
    private final Object sync = new Object();
    private Timer progressTimer = null;
    /**
     * Guards progressTimer so that start and stop calls from different threads don't race.
     */
    private final Object progressTimerSync = new Object();

    // Moves the seek bar along with playback every 17 ms unless the user is dragging it.
    private void startProgressTimer() {
        // Any earlier timer is cancelled first, so repeated starts leave only one timer running.
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception ignored) {
                }
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (sync) {
                        try {
                            // Runs on the Timer's own thread; it checks state there and posts only
                            // the setProgress call to the UI thread.
                            if (VKPlayer.statusAudio == 1 && !isUserSeekBar) {
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekBarView.setProgress(VKPlayer.getInstance().getCurrentDuration());
                                    }
                                });
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }, 0, 17);
        }
    }

    /**
     * True while the user drags the seek bar; set by the seek listener and read by the timer task.
     */
    private boolean isUserSeekBar;

    /**
     * Cancels and drops the timer under the same lock as start; does nothing when no timer is
     * running.
     */
    private void stopProgressTimer() {
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception ignored) {
                }
            }
        }
    }
}
