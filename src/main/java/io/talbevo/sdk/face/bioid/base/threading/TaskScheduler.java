/*
 * Schedules delayed runnables on the main looper and runs callables on one background thread,
 * posting each outcome back to the main looper. Delayed tasks and submitted futures take their ids
 * from one shared counter, so the two kinds never share an id. The id that schedule returns is the
 * one cancel takes.
 */
package io.talbevo.sdk.face.bioid.base.threading;

import android.os.Handler;
import android.os.Looper;

import io.talbevo.sdk.face.bioid.base.functional.ResultCallback;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delayed steps and the results of background checks both run on the main thread, because they
 * update views. Each is kept under an id until it is cancelled.
 */
public class TaskScheduler implements Scheduler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so work submitted without an executor runs strictly in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger lastId = new AtomicInteger();

    public final Map<Integer, Future<?>> futures = new ConcurrentHashMap<>();
    public final Map<Integer, DelayedTask> tasks = new ConcurrentHashMap<>();

    public Integer schedule(Runnable runnable, long delayMillis) {
        DelayedTask task = new DelayedTask(lastId.incrementAndGet(), runnable);
        tasks.put(task.id, task);
        handler.postDelayed(task, delayMillis);
        return task.id;
    }

    public void cancel(Integer id) {
        // A null id, or one whose task already ran or was cancelled, finds no task, so the call
        // does nothing.
        DelayedTask task = id == null ? null : tasks.remove(id);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Runs work on the given executor, or on the scheduler's own worker when it is null, and hands
     * its result or its RuntimeException to the main thread.
     */
    public <T> Integer execute(Callable<T> work, ResultCallback<T> onResult, ResultCallback<RuntimeException> onError,
                               Executor executor) {
        int id = lastId.incrementAndGet();
        // Checked exceptions from the callable are wrapped in RuntimeException so onError receives
        // a single type; throwables that are not Exceptions are not caught here.
        Runnable job = () -> {
            try {
                T result = work.call();
                handler.post(() -> onResult.onResult(result));
            } catch (RuntimeException e) {
                handler.post(() -> onError.onResult(e));
            } catch (Exception e) {
                handler.post(() -> onError.onResult(new RuntimeException(e)));
            }
        };
        if (executor == null) {
            futures.put(id, worker.submit(job));
        } else {
            // Work on a caller's executor is not recorded in futures, though it still uses up an
            // id.
            executor.execute(job);
        }
        return id;
    }

    public final class DelayedTask implements Runnable {
        final int id;
        private final Runnable runnable;

        DelayedTask(int id, Runnable runnable) {
            this.id = id;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // The task removes itself before running, so a later cancel with this id does nothing.
            tasks.remove(id);
            runnable.run();
        }

        public void cancel() {
            handler.removeCallbacks(this);
        }
    }
}
