/*
 * Keeps one daemon worker thread per key; it is created and started on first request and reused
 * afterwards, and it runs queued Runnables one at a time in arrival order. A Preemptable AsyncTask
 * is recorded in a waiting list, and its work goes straight onto the queue. Any other task is
 * submitted through execute(Runnable), which first calls preempt on every recorded task and
 * empties the list before it queues the work.
 */
package com.letv.euitransfer.flash.task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One long-lived worker thread per key, running the list rows' background work in order. A task
 * that is not Preemptable cancels the Preemptable ones still waiting before it is queued.
 */
public class ProviderExecutor extends Thread implements Executor {

    /**
     * Guarded by its own monitor in forAuthority, so two callers with the same key get one thread.
     */
    private static final Map<String, ProviderExecutor> sExecutors = new HashMap<String, ProviderExecutor>();

    /**
     * Work that may be dropped when newer work comes.
     */
    public interface Preemptable {
        void preempt();
    }

    private final LinkedBlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();
    private final List<Preemptable> mWaiting = new ArrayList<Preemptable>();

    public static ProviderExecutor forAuthority(String key) {
        synchronized (sExecutors) {
            ProviderExecutor executor = sExecutors.get(key);
            if (executor == null) {
                executor = new ProviderExecutor();
                executor.setName("ProviderExecutor " + key);
                executor.setDaemon(true);
                executor.start();
                sExecutors.put(key, executor);
            }
            return executor;
        }
    }

    @SafeVarargs
    public final <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        if (task instanceof Preemptable) {
            synchronized (mWaiting) {
                // 已结束的任务不再等待
                mWaiting.removeIf(waiting -> ((AsyncTask<?, ?, ?>) waiting).getStatus() == AsyncTask.Status.FINISHED);
                mWaiting.add((Preemptable) task);
            }
            // Passing mQueue::add as the executor queues the work without the preempt sweep that
            // execute(Runnable) does.
            task.executeOnExecutor(mQueue::add, params);
        } else {
            task.executeOnExecutor(this, params);
        }
    }

    @Override
    public void execute(Runnable command) {
        // Sweeping under the mWaiting lock keeps it from racing a Preemptable task that another
        // caller is adding.
        synchronized (mWaiting) {
            for (Preemptable task : mWaiting) {
                task.preempt();
            }
            mWaiting.clear();
        }
        mQueue.add(command);
    }

    @Override
    public void run() {
        while (true) {
            try {
                // take blocks while the queue is empty; an interrupt is the only way out of this
                // loop.
                mQueue.take().run();
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
