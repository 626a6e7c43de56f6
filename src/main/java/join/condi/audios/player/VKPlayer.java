/*
 * Plays one shared playlist through one of two engines: Android MediaPlayer or ExoPlayer.
 * setPlayList and setShuffle build the audios list on a worker thread, then call go() on the UI
 * thread. go() releases the previous engine and chooses the next one. It then resolves a local
 * file or a fresh URL on a background thread and prepares the engine. Engine callbacks update
 * statusAudio, broadcast audioStateUpdate through AppCenter, and move on with next(), go() or
 * setNewAudio(). Static state (currentAudio, currentIndex, statusAudio, isReplay, isRandom) and
 * the audios list are read and written from worker threads and the UI thread alike.
 */
package join.condi.audios.player;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.File;
import java.util.ArrayList;

import join.condi.audios.AppCenter;
import join.condi.audios.AppSettings;
import join.condi.audios.Application;
import join.condi.audios.Helper;
import join.condi.audios.audioinfo.AudioInfo;
import join.condi.audios.sdk.VKAPI;
import join.condi.audios.sdk.VKParams;
import join.condi.audios.sdk.VKStorage;
import join.condi.audios.sdk.objects.AudioObject;

/**
 * Implements the listener interfaces of both engines, so the single instance gets callbacks from
 * whichever engine go() built for the current track.
 */
public class VKPlayer implements ExoPlayer.Listener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    /**
     * Each allocator segment is 64 * 64 = 4096 bytes. With BUFFER_SEGMENT_COUNT of 256, the
     * ExtractorSampleSource gets a 1,048,576-byte buffer.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 64;

    private static final int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Chooses the engine: true means MediaPlayer, false means ExoPlayer. setPlayList, next and
     * prev reset it to false. go() switches it back to true for tracks whose isFile is set, or
     * when building ExoPlayer fails.
     */
    private boolean isOldPlayer = true;
    /**
     * The track being played or loaded. It is static and set by go(), setPlayList and the source
     * lookup. finish() sets it to null.
     */
    public static AudioObject currentAudio = null;
    private MediaPlayer mediaPlayer = null;
    private ArrayList<AudioObject> audios = null;
    /**
     * Values set in this class: -1 after finish, 0 while preparing or buffering, 1 while playing,
     * 2 while paused.
     */
    public static int statusAudio = -1;

    /**
     * Creates an empty list lazily, because finish() sets audios to null and callers such as
     * onPlayerError call size() on the result.
     */
    public ArrayList<AudioObject> getAudios() {
        if (audios == null) audios = new ArrayList<>();

        return audios;
    }

    /**
     * Index of currentAudio inside audios, or -1 when finish() has cleared the playlist.
     */
    public static int currentIndex = -1;
    /**
     * When set, the end of a track calls go() again at the same index instead of next().
     */
    public static boolean isReplay = false;
    /**
     * When set, next() and prev() draw the index from Helper.rand instead of stepping by one.
     */
    public static boolean isRandom = false;

    /**
     * Keeps only the AudioObject entries of a raw list and starts at a random position. Filtering
     * runs on a new thread, and choosing the index and starting playback happen back on the UI
     * thread.
     */
    public void setShuffle(final ArrayList _items) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    audios = new ArrayList<AudioObject>();

                    for (int i = 0; i < _items.size(); i++) {
                        Object object = _items.get(i);
                        if (object instanceof AudioObject) audios.add((AudioObject) object);
                    }

                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The upper bound is abs(size - 1). For 5 tracks this is rand(0,
                                // 4). An empty list gives rand(0, 1), and go() then calls finish()
                                // because the list is empty.
                                currentIndex = Helper.rand(0, Math.abs(audios.size() - 1));

                                // The MusicNotification service is started before go() begins
                                // playback.
                                Application.context.startService(new Intent(Application.context, MusicNotification.class));

                                go();
                            } catch (Throwable e) {
                                // Any failure while starting playback is reported with an
                                // UPDATE_LIST event and logged.
                                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                                Log.e(LOG, String.valueOf(e));
                            }
                        }
                    });
                } catch (Throwable e) {
                    // Failures on the worker thread also send UPDATE_LIST, posted to the UI
                    // thread.
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                        }
                    });
                    Log.e(LOG, String.valueOf(e));
                }
            }
        }).start();
    }

    /**
     * Replaces the list without restarting playback. currentIndex is realigned to the new position
     * of the current track's itemId, and go() is not called.
     */
    public void setAudios(final ArrayList<AudioObject> _items) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    audios = new ArrayList<AudioObject>();

                    for (int i = 0; i < _items.size(); i++) {
                        AudioObject item = _items.get(i);
                        // Where several items share the itemId, the last one wins. With no match,
                        // currentIndex keeps its previous value. With a non-empty list and
                        // currentAudio null, this comparison throws, and the catch below sends
                        // UPDATE_LIST.
                        if (item.itemId.equals(currentAudio.itemId)) currentIndex = i;

                        audios.add(item);
                    }
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only cleared, in onPrepared, and read through getAudioInfo in this class.
     */
    private AudioInfo audioInfo = null;

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    /**
     * Returns whole seconds, truncated from milliseconds; 12,999 ms gives 12. With no engine, or
     * when the engine throws, the result is 0.
     */
    public int getCurrentDuration() {
        int _duration = 0;

        try {
            if (isOldPlayer) {
                if (mediaPlayer != null) _duration = mediaPlayer.getCurrentPosition() / 1000;
            } else {
                if (exoPlayer != null) _duration = (int) (exoPlayer.getCurrentPosition() / 1000);
            }
        } catch (Throwable e) {
        }

        return _duration;
    }

    /**
     * The position is in seconds. For MediaPlayer the cast comes before the multiply, so the milliseconds
     * are an int and values above 2,147,483 seconds overflow. ExoPlayer multiplies as long.
     */
    public void setCurrentDuration(long seconds) {
        try {
            if (isOldPlayer) {
                if (mediaPlayer != null) mediaPlayer.seekTo((int) seconds * 1000);
            } else {
                if (exoPlayer != null) exoPlayer.seekTo(seconds * 1000);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * MediaPlayer reports whether sound is really playing. ExoPlayer reports only playWhenReady,
     * so it also answers true while buffering.
     */
    public boolean isPlay() {
        boolean state = false;

        if (isOldPlayer) {
            if (mediaPlayer != null) {
                try {
                    state = mediaPlayer.isPlaying();
                } catch (Throwable e) {
                }
            }
        } else {
            if (exoPlayer != null) {
                state = exoPlayer.getPlayWhenReady();
            }
        }

        return state;
    }

    /**
     * With MediaPlayer, status and the broadcast change at once. With ExoPlayer only playWhenReady
     * is set, and statusAudio follows later in onPlayerStateChanged when the state reaches READY.
     */
    public void play() {
        try {
            if (isOldPlayer) {
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    statusAudio = 1;
                    if (currentAudio != null)
                        AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, currentAudio.itemId);
                }
            } else {
                if (exoPlayer != null) exoPlayer.setPlayWhenReady(true);
            }
        } catch (Throwable e) {
            // Any exception from the engine is answered with a SHOW_ADS event instead of being
            // logged.
            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
        }
    }

    /**
     * Mirrors play(): MediaPlayer sets statusAudio to 2 and broadcasts at once, while ExoPlayer
     * waits for its READY callback.
     */
    public void pause() {
        try {
            if (isOldPlayer) {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    statusAudio = 2;
                    if (currentAudio != null)
                        AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, currentAudio.itemId);
                }
            } else {
                if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
            }
        } catch (Throwable e) {
            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
        }
    }

    /**
     * Stops and releases both engines, clears the track, index and status, and drops the playlist.
     * It then tells listeners through a row update and a PLAYLIST event.
     */
    public void finish() {
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Throwable e) {
                AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
            }
        }

        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Throwable e) {
                AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
            }
        }

        // The previous track is kept so the broadcast below can carry its itemId after
        // currentAudio is cleared.
        AudioObject lastAudio = currentAudio;
        currentAudio = null;

        statusAudio = -1;
        currentIndex = -1;

        // The notification service is started again only after the state is cleared to null and
        // -1.
        Application.context.startService(new Intent(Application.context, MusicNotification.class));

        if (lastAudio != null)
            AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, lastAudio.itemId);
        audios = null;

        // PLAYLIST is sent after audios is set to null.
        AppCenter.getInstance().sendEvent(AppCenter.PLAYLIST);
    }

    /**
     * Moves to the following track. isOldPlayer is reset to false so that go() chooses the engine
     * again for the new track.
     */
    public void next() {
        try {
            isOldPlayer = false;

            AudioObject lastAudio = currentAudio;

            // With no list, audios.size() throws here. The catch then sends SHOW_ADS and nothing
            // plays.
            if (isRandom) currentIndex = Helper.rand(0, audios.size());
            else currentIndex++;

            // Wraps to the start. With 3 tracks, index 2 steps to 3 and becomes 0. This also
            // catches a random draw equal to size.
            if (currentIndex >= audios.size()) currentIndex = 0;

            go();

            // Broadcasts for the track that was left, after go() has set the new currentAudio, so
            // both rows can refresh.
            if (lastAudio != null)
                AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, lastAudio.itemId);
        } catch (Throwable e) {
            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
        }
    }

    /**
     * Moves to the previous track, or to a random one, choosing the engine again through go().
     */
    public void prev() {
        try {
            isOldPlayer = false;

            AudioObject lastAudio = currentAudio;

            if (isRandom) currentIndex = Helper.rand(0, audios.size());
            else currentIndex--;

            // Wraps to the end. With 3 tracks, stepping back from 0 gives -1, which becomes 2. An
            // empty list gives abs(-1) = 1, and go() then finishes because the list is empty.
            if (currentIndex < 0) currentIndex = Math.abs(audios.size() - 1);

            go();

            if (lastAudio != null)
                AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, lastAudio.itemId);
        } catch (Throwable e) {
            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
        }
    }

    /**
     * A new instance is made by go() for each track played with ExoPlayer. The old one is stopped
     * and released first.
     */
    private ExoPlayer exoPlayer = null;

    /**
     * The part on the caller's thread checks the list, keeps the index in range, chooses the
     * engine, releases old engines and creates ExoPlayer if needed. Resolving the source and
     * preparing run on the new thread at the end.
     */
    private void go() {
        try {
            // An empty or missing playlist ends playback through finish().
            if (audios == null || audios.size() == 0) {
                finish();
                return;
            }

            // An index out of range falls back to the first track.
            if (currentIndex < 0 || currentIndex >= audios.size()) currentIndex = 0;

            currentAudio = audios.get(currentIndex);

            // The broadcast is posted to the UI thread, so it reads currentAudio when it runs, not
            // when it was posted.
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, currentAudio.getItemId());
                    } catch (Throwable e) {
                        AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    }
                }
            });

            // Only an ExoPlayer request can switch engines here. Local files (isFile) are sent to
            // MediaPlayer, and a MediaPlayer request stays as it is.
            if (!isOldPlayer) {
                try {
                    isOldPlayer = currentAudio.isFile;
                } catch (Throwable e) {
                    // A null list entry makes this read throw, and next() then moves past it.
                    next();
                }
            }

            // Both engines are stopped before any new one is built, so the previous track stops
            // first.
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
            }

            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                } catch (Throwable e) {
                    AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                }
            }

            if (!isOldPlayer) {
                try {
                    // Built with a renderer count of 1, matching the single audio renderer passed
                    // to prepare() on the background thread. setPlayWhenReady(true) makes playback
                    // start as soon as it is ready.
                    exoPlayer = ExoPlayer.Factory.newInstance(1);
                    exoPlayer.setPlayWhenReady(true);
                    exoPlayer.addListener(this);
                } catch (Throwable e) {
                    AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    isOldPlayer = true;
                    go();
                    return;
                }
            }
        } catch (Throwable e) {
            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
            Log.e(LOG, String.valueOf(currentAudio));
            next();
            return;
        }

        // Looking up files and the network call run off the UI thread. Preparing MediaPlayer is
        // posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null currentAudio ends the thread without playing anything.
                boolean isFile = false;

                try {
                    isFile = currentAudio.isFile;
                } catch (Throwable e) {
                    return;
                }

                // Look for an already stored copy of the track before streaming it
                if (!isFile && ContextCompat.checkSelfPermission(Application.context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && Helper.isVKApp()) {
                    // The folder from Helper.getVKCacheDir is scanned for a file whose name equals
                    // itemId, and the first match wins. If the folder is not a directory,
                    // listFiles returns null and files.length throws into the catch.
                    try {
                        File folder = Helper.getVKCacheDir();
                        File[] files = folder.listFiles();

                        if (files.length != 0) {
                            for (File file : files) {
                                String _fileName = Helper.getFileName(file.getAbsolutePath());

                                if (_fileName.equals(currentAudio.itemId)) {
                                    // Each match stores the path, marks the track as a file,
                                    // records it in VKStorage and sends SET_DOWNLOAD with the
                                    // itemId and path.
                                    currentAudio.file = file.getAbsolutePath();
                                    currentAudio.isFile = true;
                                    VKStorage.getInstance().addFile(currentAudio);

                                    Helper.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppCenter.getInstance().sendEvent(AppCenter.SET_DOWNLOAD, currentAudio.itemId, currentAudio.file);
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    }

                    // Four fixed folders are checked next. The file name is fileName, or
                    // owner_id_id.mp3 when fileName is null; owner_id 5 and id 7 give "5_7.mp3".
                    // These blocks run even after a match, so the last existing file in the order
                    // below overwrites currentAudio.file.
                    try {
                        File file = null;

                        if (currentAudio.fileName == null)
                            file = new File(AppSettings.getInstance().getFolder() + "/" + currentAudio.owner_id + "_" + currentAudio.id + ".mp3");
                        else
                            file = new File(AppSettings.getInstance().getFolder() + "/" + currentAudio.fileName);

                        if (file.exists()) {
                            currentAudio.file = file.getAbsolutePath();
                            currentAudio.isFile = true;
                            VKStorage.getInstance().addFile(currentAudio);

                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppCenter.getInstance().sendEvent(AppCenter.SET_DOWNLOAD, currentAudio.itemId, currentAudio.file);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    }

                    // Second folder: Helper.getSDFolder.
                    try {
                        File file = null;

                        if (currentAudio.fileName == null)
                            file = new File(Helper.getSDFolder() + "/" + currentAudio.owner_id + "_" + currentAudio.id + ".mp3");
                        else
                            file = new File(Helper.getSDFolder() + "/" + currentAudio.fileName);

                        if (file.exists()) {
                            currentAudio.file = file.getAbsolutePath();
                            currentAudio.isFile = true;
                            VKStorage.getInstance().addFile(currentAudio);

                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppCenter.getInstance().sendEvent(AppCenter.SET_DOWNLOAD, currentAudio.itemId, currentAudio.file);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    }

                    // Third folder: the root of external storage.
                    try {
                        File file = null;

                        if (currentAudio.fileName == null)
                            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + currentAudio.owner_id + "_" + currentAudio.id + ".mp3");
                        else
                            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + currentAudio.fileName);

                        if (file.exists()) {
                            currentAudio.file = file.getAbsolutePath();
                            currentAudio.isFile = true;
                            VKStorage.getInstance().addFile(currentAudio);

                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppCenter.getInstance().sendEvent(AppCenter.SET_DOWNLOAD, currentAudio.itemId, currentAudio.file);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    }

                    // Fourth folder: the public Music directory, which is checked last and so wins
                    // when several copies exist.
                    try {
                        File file = null;

                        if (currentAudio.fileName == null)
                            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + currentAudio.owner_id + "_" + currentAudio.id + ".mp3");
                        else
                            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/" + currentAudio.fileName);

                        if (file.exists()) {
                            currentAudio.file = file.getAbsolutePath();
                            currentAudio.isFile = true;
                            VKStorage.getInstance().addFile(currentAudio);

                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppCenter.getInstance().sendEvent(AppCenter.SET_DOWNLOAD, currentAudio.itemId, currentAudio.file);
                                }
                            });
                        }
                    } catch (Throwable e) {
                        AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    }
                }

                try {
                    Log.e("MusicPlayerState", "start");

                    // When no folder held the track, Application.getFile may return a stored
                    // object, which replaces currentAudio entirely.
                    if (!currentAudio.isFile) {
                        Log.e("MusicPlayerState", "get file");
                        AudioObject audioObject = Application.getFile(currentAudio.itemId);
                        if (audioObject != null) {
                            currentAudio = audioObject;
                            currentAudio.isFile = true;
                        }
                    }

                    // A remote track with no file gets a fresh record through getUriFromVK. The
                    // result is null when the track was not found or the request failed.
                    if (currentAudio.from_VK && !currentAudio.isFile) {
                        AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);

                        Log.e("MusicPlayerState", "get url from VK");
                        currentAudio = getUriFromVK(currentAudio);
                    }

                    // With no playable source, playback moves on to the next track from the UI
                    // thread.
                    if (currentAudio == null) {
                        AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);

                        Log.e("MusicPlayerState", "audio null");
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                next();
                            }
                        });
                    } else {
                        // MediaPlayer path: setDataSource runs here on the worker thread, and
                        // prepareAsync runs later on the UI thread.
                        if (isOldPlayer) {
                            Log.e("MusicPlayerState", "go play old URI: " + currentAudio.getUri());

                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                            try {
                                mediaPlayer.setDataSource(Application.context, currentAudio.getUri());
                            } catch (Throwable e) {
                                Log.e("MusicPlayerState", "#1 " + e);

                                if (currentAudio.isFile && currentAudio.file.startsWith("content:")) {
                                    currentAudio.file = Helper.getMusicPathFromContentUri(Application.context, Uri.parse(currentAudio.file));
                                    Log.e("MusicPlayerState", "file " + currentAudio.file);
                                } else {
                                    currentAudio = getUriFromVK(currentAudio);

                                    if (currentAudio == null) {
                                        Helper.runOnUIThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                next();
                                            }
                                        });
                                        return;
                                    }
                                }

                                // The failed player is released and a new one gets the corrected
                                // URI. A second failure skips the track.
                                try {
                                    mediaPlayer.release();
                                    mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                    mediaPlayer.setDataSource(Application.context, currentAudio.getUri());
                                } catch (Throwable _e) {
                                    Log.e("MusicPlayerState", String.valueOf(_e));

                                    Helper.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            next();
                                        }
                                    });

                                    return;
                                }
                            }

                            // The listeners are attached before prepareAsync, so onPrepared, which
                            // starts playback, is sure to fire on this instance.
                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mediaPlayer.setOnInfoListener(VKPlayer.this);
                                        mediaPlayer.setOnErrorListener(VKPlayer.this);
                                        mediaPlayer.setOnPreparedListener(VKPlayer.this);
                                        mediaPlayer.setOnCompletionListener(VKPlayer.this);

                                        mediaPlayer.prepareAsync();
                                    } catch (Throwable e) {
                                        Log.e("MusicPlayerState", "#2 " + e);

                                        try {
                                            // MediaPlayer.create returns null on failure, and the
                                            // next call then throws into the catch below, which
                                            // skips the track.
                                            mediaPlayer = MediaPlayer.create(Application.context, currentAudio.getUri());
                                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mediaPlayer.setOnInfoListener(VKPlayer.this);
                                            mediaPlayer.setOnErrorListener(VKPlayer.this);
                                            mediaPlayer.setOnPreparedListener(VKPlayer.this);
                                            mediaPlayer.setOnCompletionListener(VKPlayer.this);

                                            // create() hands back a prepared player.
                                            onPrepared(mediaPlayer);
                                        } catch (Throwable _e) {
                                            Log.e("MusicPlayerState", "#3 " + e);

                                            // Already on the UI thread, so next() is called
                                            // directly.
                                            next();
                                        }
                                    }
                                }
                            });
                        } else {
                            // ExoPlayer path: DefaultUriDataSource with VKAPI.USER_AGENT reads the
                            // URI from currentAudio. prepare() starts loading, and the state
                            // changes arrive in onPlayerStateChanged.
                            try {
                                Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
                                DataSource dataSource = new DefaultUriDataSource(Application.context, null, VKAPI.USER_AGENT);
                                ExtractorSampleSource sampleSource = new ExtractorSampleSource(currentAudio.getUri(), dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
                                MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);
                                exoPlayer.prepare(audioRenderer);
                            } catch (Throwable e) {
                                AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                                isOldPlayer = true;

                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        go();
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e) {
                    AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
                    Log.e(LOG, String.valueOf(e));
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns a record ready to play, or null. Remote tracks are fetched again with audio.getById
     * and the first entry of "items" is parsed. Other tracks are returned unchanged.
     */
    private AudioObject getUriFromVK(AudioObject audio) {
        AudioObject audioItem = null;

        if (audio == null) return null;

        try {
            if (audio.from_VK) {
                VKParams params = new VKParams("audio.getById");
                params.put("audios", audio.itemId);

                // A failed request or bad JSON is swallowed here, leaving audioItem null for the
                // check below.
                try {
                    audioItem = AudioObject.newInstance(VKAPI.getInstance().api(params).getJSONArray("items").getJSONObject(0));
                } catch (Throwable e) {
                }

                // When nothing came back, an alert is shown through showError with the track title
                // cut by Helper.truncate to 40, the row is refreshed, and null is returned.
                if (audioItem == null) {
                    showError("\u041c\u0443\u0437\u044b\u043a\u0430 \u0438\u0437\u044a\u044f\u0442\u0430", "\u041f\u0435\u0441\u043d\u044f <b>" + Helper.truncate(audio.title, 40) + "</b> \u0438\u0437\u044a\u044f\u0442\u0430 \u0438\u0437 \u043f\u0443\u0431\u043b\u0438\u0447\u043d\u043e\u0433\u043e \u0434\u043e\u0441\u0442\u0443\u043f\u0430. \u041f\u0440\u043e\u0441\u0448\u0443\u043b\u0430\u0442\u044c \u0435\u0451 \u043c\u043e\u0436\u043d\u043e \u0442\u043e\u043b\u044c\u043a\u043e \u0447\u0435\u0440\u0435\u0437 \u043e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f, \u0438\u043b\u0438 \u0441\u0430\u0439\u0442.");
                    updateAudioView(currentAudio);
                } else {
                    // The fresh record replaces the entry at currentIndex, so go() plays it from
                    // the list. If the index is out of range, null is returned and UPDATE_LIST is
                    // sent, even though the fetch worked.
                    if (currentIndex != -1 && currentIndex < audios.size()) {
                        audios.remove(currentIndex);
                        audios.add(currentIndex, audioItem);
                    } else {
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                            }
                        });
                        audioItem = null;
                    }
                }
            } else {
                audioItem = audio;
            }
        } catch (Throwable e) {
            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
            Log.e(LOG, String.valueOf(e));
            audioItem = null;
        }

        return audioItem;
    }

    /**
     * Starts a list at the tapped position. The position is checked on the caller's thread, and an
     * invalid one only sends UPDATE_LIST.
     */
    public void setPlayList(final ArrayList items, int _position) {
        if (_position < 0 || _position >= items.size() || !(items.get(_position) instanceof AudioObject)) {
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
            return;
        }

        final AudioObject clickAudio = (AudioObject) items.get(_position);

        try {
            AudioObject lastAudio = currentAudio;
            // The tapped track is shown at once as current and loading (status 0), before the
            // worker thread has built the list.
            currentAudio = clickAudio;
            statusAudio = 0;

            if (lastAudio != null)
                AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, lastAudio.itemId);
            // A second audioStateUpdate is sent with no itemId, after the one for the previous
            // track.
            AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate);

            // ExoPlayer is tried first, and go() may still switch the engine for local files.
            isOldPlayer = false;
        } catch (Throwable e) {
            Log.e(LOG, String.valueOf(e));
            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    audios = new ArrayList<AudioObject>();

                    for (int i = 0; i < items.size(); i++) {
                        try {
                            Object object = items.get(i);
                            if (object instanceof AudioObject) {
                                AudioObject item = (AudioObject) object;

                                // Keeps local tracks and remote tracks with a non-empty url. For
                                // items [A remote without url, B, C] with C tapped, audios is [B,
                                // C] and currentIndex is 1. If the tapped track is filtered out,
                                // currentIndex keeps its old value and go() moves it into range.
                                if (!item.from_VK || !TextUtils.isEmpty(item.url)) {
                                    if (item.itemId.equals(clickAudio.itemId))
                                        currentIndex = audios.size();
                                    audios.add(item);
                                }
                            }
                        } catch (Throwable e) {
                        }
                    }

                    // The notification service starts and playback begins on the UI thread, once
                    // the list is complete.
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Application.context.startService(new Intent(Application.context, MusicNotification.class));

                            go();
                        }
                    });

                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_LIST);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts the alert to the UI thread. The event arguments are 0, then msg, then title, in that
     * order.
     */
    private void showError(final String title, final String msg) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AppCenter.getInstance().sendEvent(AppCenter.SHOW_ALERT, 0, msg, title);
            }
        });
    }

    public static final String LOG = "VKPlayer";

    /**
     * Posts a row refresh for one track; a null track is ignored.
     */
    private void updateAudioView(final AudioObject audio) {
        if (audio != null)
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, audio.itemId);
                    } catch (Throwable e) {
                    }
                }
            });
    }


    /**
     * Swaps in the entry with the same itemId. With no list the event is sent at once on the
     * caller's thread. The event carries its itemId.
     */
    public void updateItem(final AudioObject audioVK) {
        if (audios == null || audios.size() == 0) {
            if (audioVK != null)
                AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, audioVK.getItemId());
            return;
        }

        // The search runs on a worker thread. The first entry with the same itemId is replaced,
        // and with no match the list is unchanged. The event is posted in either case.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int _index = -1;
                try {
                    for (int i = 0; i < audios.size(); i++) {
                        AudioObject item = audios.get(i);

                        if (item.getItemId().equals(audioVK.getItemId())) {
                            _index = i;
                            break;
                        }
                    }

                    if (_index != -1) {
                        audios.set(_index, audioVK);
                    }
                } catch (Throwable e) {
                }

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, audioVK.getItemId());
                    }
                });
            }
        }).start();
    }

    /**
     * volatile makes a fully built instance visible to threads that read it outside the lock
     * below.
     */
    private static volatile VKPlayer Instance = null;

    /**
     * Double-checked locking: the field is read once into a local, the lock is taken only while it
     * is null, and it is checked again inside the lock, so only one VKPlayer is created.
     */
    public static VKPlayer getInstance() {
        VKPlayer localInstance = Instance;

        if (localInstance == null) {
            synchronized (VKPlayer.class) {
                localInstance = Instance;

                if (localInstance == null) {
                    localInstance = new VKPlayer();
                    Instance = localInstance;
                }
            }
        }

        return localInstance;
    }

    /**
     * Works from exoPlayer.getPlaybackState() rather than the playbackState argument, and does
     * nothing without an engine or a track.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (exoPlayer == null || currentAudio == null) return;

        switch (exoPlayer.getPlaybackState()) {
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_PREPARING:
                // Preparing and buffering broadcast only when the status really changes to 0, so
                // repeated buffering callbacks send one event.
                if (statusAudio != 0) {
                    statusAudio = 0;
                    AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, currentAudio.itemId);
                }
                break;
            case ExoPlayer.STATE_BUFFERING:
                if (statusAudio != 0) {
                    statusAudio = 0;
                    AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, currentAudio.itemId);
                }
                break;
            case ExoPlayer.STATE_READY:
                // READY maps playWhenReady to 1 (playing) or 2 (paused), and always broadcasts.
                if (playWhenReady) statusAudio = 1;
                else statusAudio = 2;
                AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, currentAudio.itemId);
                break;
            case ExoPlayer.STATE_ENDED:
                // At the end of a track, replay runs go() at the same index; otherwise next()
                // advances or picks at random.
                if (isReplay) {
                    go();
                } else {
                    next();
                }
                break;
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
    }

    /**
     * Fetches the current track again on a worker thread, then on the UI thread skips it if
     * nothing came back. Otherwise go() plays the same index, where getUriFromVK has already put
     * the fresh record.
     */
    private void setNewAudio() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                currentAudio = getUriFromVK(currentAudio);

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (currentAudio == null) next();
                            else go();
                        } catch (Throwable e) {
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Picks a recovery by searching the error's text. An ExoPlayerImplInternal error retries with
     * MediaPlayer. A NullPointerException ends playback when the list has one track, or else
     * skips. A FileNotFoundException on a remote track with a nonzero owner_id fetches the track
     * again.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        try {
            String e = String.valueOf(error);
            Log.e(LOG, "error: " + e);

            if (e.contains("ExoPlayerImplInternal")) {
                isOldPlayer = true;
                go();
            } else if (e.contains("NullPointerException")) {
                if (getAudios().size() == 1) finish();
                else next();
            } else if (e.contains("FileNotFoundException") && currentAudio.from_VK && currentAudio.owner_id != 0) {
                setNewAudio();
            } else {
                // Other errors fetch remote tracks again when owner_id is nonzero. Any other track
                // ends playback if it is the only one, or is skipped. With no current track
                // nothing happens.
                if (currentAudio != null) {
                    if (currentAudio.from_VK && currentAudio.owner_id != 0) {
                        setNewAudio();
                    } else {
                        if (getAudios().size() == 1) finish();
                        else next();
                    }
                }
            }
        } catch (Throwable e) {
            // If classification throws, for example a FileNotFoundException while currentAudio is
            // null, the track is skipped.
            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
            next();
        }
    }

    /**
     * MediaPlayer counterpart of the ENDED state: replay the same index or advance.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (isReplay) go();
        else next();
    }

    /**
     * Always returns true. Under the MediaPlayer contract a false return would also fire
     * onCompletion, which here would advance a second time. The sign of _what is dropped, so
     * negative and positive codes take the same branch.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int _what, int extra) {
        int what = Math.abs(_what);

        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            next();
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            next();
        } else if (what == 38) {
            // For this code, playback resumes after 1000 ms if the status is still paused (2).
            // Otherwise nothing happens.
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (statusAudio == 2) play();
                    } catch (Throwable e) {
                    }
                }
            }, 1000);
        } else {
            // For other codes, a local track resumes after 1000 ms if it is paused. A remote track
            // with no url is skipped, and one with a url is fetched again. With no current track,
            // playback skips.
            AudioObject audio = currentAudio;
            if (audio == null) {
                next();
            } else if (!audio.from_VK) {
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (statusAudio == 2) play();
                        } catch (Throwable e) {
                        }
                    }
                }, 1000);
            } else if (TextUtils.isEmpty(audio.url)) {
                next();
            } else {
                setNewAudio();
            }
        }

        return true;
    }

    /**
     * Maps the start and end of buffering to statusAudio 0 and 1 with a row broadcast. Other info
     * codes are ignored, and true is returned for every code.
     */
    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                statusAudio = 1;
                if (currentAudio != null)
                    AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, currentAudio.itemId);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                statusAudio = 0;
                if (currentAudio != null)
                    AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, currentAudio.itemId);
                break;
        }

        return true;
    }

    /**
     * Runs after prepareAsync, or directly after MediaPlayer.create. It clears audioInfo, marks
     * the track playing and starts it through play(), which sets the status and broadcasts again.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        audioInfo = null;
        statusAudio = 1;

        // A track cleared while preparing skips to the next one instead of playing.
        if (currentAudio == null) {
            next();
            return;
        }

        if (currentAudio != null)
            AppCenter.getInstance().sendEvent(AppCenter.audioStateUpdate, currentAudio.itemId);

        play();

        try {
            // A failed seek sends SHOW_ADS and does not stop the playback already started above.
            mediaPlayer.seekTo(-1);
        } catch (Throwable e) {
            AppCenter.getInstance().sendEvent(AppCenter.SHOW_ADS);
        }
    }
}
