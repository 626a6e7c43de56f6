/*
 * Process-wide publish and subscribe hub keyed by the int event ids declared here. Listeners
 * register per id with addObserver and leave with removeObserver. sendEvent first moves itself to
 * the main thread if needed, then copies that id's listener set under the instance lock and calls
 * each onEvent outside the lock, in registration order. The observer map is the only shared state,
 * and the instance monitor guards it.
 */
package join.condi.audios;

import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Process-wide event bus. Observers are kept per event id as a set, so adding the same pair twice
 * keeps one entry. Events always reach observers on the main thread.
 */
public class AppCenter {

    /**
     * Event ids. Each one is only a key into observers, and any int works as an id, so a new id
     * only has to differ from these.
     */
    public static final int pageOpen = 1;
    public static final int pageFinish = 2;
    public static final int requestPermission = 3;
    public static final int selectFolder = 4;
    public static final int openMenu = 5;
    public static final int reInit = 6;
    public static final int audioStateUpdate = 7;
    public static final int downloadProgress = 8;
    public static final int SHARE_ITEM = 9;
    public static final int SHOW_ALERT = 10;
    public static final int SHOW_ADS = 11;
    public static final int START_ACTIVITY = 12;
    public static final int START_ACTIVITY_FOR_RESULT = 13;
    public static final int UPDATE_LIST = 14;
    public static final int UPDATE_COUNT = 15;
    public static final int SET_DOWNLOAD = 16;
    public static final int PLAYLIST = 17;

    /**
     * Created eagerly, so every caller shares the one observer map from the start.
     */
    private static final AppCenter Instance = new AppCenter();

    /**
     * Maps an event id to its listeners. The LinkedHashSet keeps registration order for delivery
     * and drops duplicates. A set that removeObserver empties stays in the map.
     */
    private final SparseArray<LinkedHashSet<AppListener>> observers = new SparseArray<>();

    public static AppCenter getInstance() {
        return Instance;
    }

    /**
     * Creates the id's set the first time a listener registers for it.
     */
    public synchronized void addObserver(AppListener listener, int id) {
        LinkedHashSet<AppListener> set = observers.get(id);
        if (set == null) {
            observers.put(id, set = new LinkedHashSet<>());
        }
        set.add(listener);
    }

    /**
     * Removing from an id that has no set, or a listener that was never added, does nothing.
     */
    public synchronized void removeObserver(AppListener listener, int id) {
        LinkedHashSet<AppListener> set = observers.get(id);
        if (set != null) {
            set.remove(listener);
        }
    }

    /**
     * Delivers at once on the main thread; from any other thread the delivery is posted there.
     * Observers added or removed while it runs do not change this delivery.
     */
    public void sendEvent(final int id, final Object... args) {
        // Re-posts the whole call, varargs included, so everything below runs only on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    sendEvent(id, args);
                }
            });
            return;
        }
        ArrayList<AppListener> snapshot;
        synchronized (this) {
            LinkedHashSet<AppListener> set = observers.get(id);
            if (set == null) {
                return;
            }
            // The copy is taken under the lock so that a listener can call addObserver or
            // removeObserver from onEvent without a ConcurrentModificationException. It also means
            // no listener runs while the lock is held.
            snapshot = new ArrayList<>(set);
        }
        // A listener that throws stops delivery to every listener after it.
        for (AppListener listener : snapshot) {
            listener.onEvent(id, args);
        }
    }

    public interface AppListener {
        void onEvent(int id, Object... args);
    }

    public interface OnRequestPermission {
        void onRequest(boolean granted);
    }

    public interface OnSelectFolder {
        void newFolder(String folder);
    }
}
