/*
 * Hands traces to a Tracer on a fixed pool of two worker threads, so traceEvent returns as soon as
 * the task is queued. dispatchTrace then runs on a worker and forwards the trace. If no tracer is
 * set at that moment, the trace is dropped. NoOpTracer is one shared instance that accepts traces
 * and ignores them.
 */
package io.talbevo.sdk.core.analytics;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AnalyticsManager {

    public static AnalyticsManager tracingExecutor;
    public Tracer tracer;
    // Traces are handed to the tracer off the caller's thread
    public final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * The tracer is read when the task runs, not when it was queued. A tracer assigned after
     * traceEvent but before the worker starts still receives that trace.
     */
    public static final void dispatchTrace(AnalyticsManager manager, Trace trace) {
        Intrinsics.checkNotNullParameter(manager, "this$0");
        Intrinsics.checkNotNullParameter(trace, "$trace");
        Tracer tracer = manager.tracer;
        if (tracer != null) {
            tracer.trace(trace);
        }
    }

    public final void traceEvent(Trace trace) {
        Intrinsics.checkNotNullParameter(trace, "trace");
        // With two worker threads, two traces queued one after the other can reach the tracer in
        // either order or at the same time.
        executor.execute(() -> dispatchTrace(this, trace));
    }

    public static final class NoOpTracer implements Tracer {

        public static final NoOpTracer INSTANCE = new NoOpTracer();

        @Override
        public void trace(Trace trace) {
            Intrinsics.checkNotNullParameter(trace, "trace");
            // No-op implementation, doesn't do anything
        }
    }
}
