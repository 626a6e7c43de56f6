/*
 * Single worker thread draining a blocking queue. postRunnable may be called from any thread, and
 * run executes the tasks in FIFO order.
 */
package join.condi.audios;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serial background queue: a thread, started on construction, that runs posted tasks one at a
 * time in the order they were posted. A task that throws is logged and the queue goes on.
 */
public class DispatchQueue extends Thread {

    /**
     * Unbounded, so postRunnable never blocks and never rejects a task.
     */
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public DispatchQueue(String threadName) {
        super(threadName);
        // A daemon, so an idle queue never keeps the process alive on its own.
        setDaemon(true);
        start();
    }

    public void postRunnable(Runnable runnable) {
        tasks.add(runnable);
    }

    @Override
    public void run() {
        // Loops forever, and take blocks while the queue is empty, so an idle queue uses no CPU.
        // An interrupt during take is caught and logged like a failing task.
        while (true) {
            try {
                tasks.take().run();
            } catch (Throwable e) {
                Log.e(getName(), String.valueOf(e));
            }
        }
    }
}
