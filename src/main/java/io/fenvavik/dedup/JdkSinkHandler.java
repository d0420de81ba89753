/*
 * Applies the allowlist policy to each kind of JDK sink the rewritten classes report. All six
 * callbacks share one shape: return at once when the skip check allows, ask SinkAllowlist whether
 * the sink is allowed, write an audit record, and pass a disallowed sink to
 * RequestGate.handleUntrackedSink with the same label and arguments.
 */
package io.fenvavik.dedup;

import io.fenvavik.dedup.bootstrap.FenvavikSinkBridge;

/**
 * Policy half of the JDK sink hooks.
 *
 * <p>Loaded in the agent's class loader so it can call
 * {@link SinkAllowlist}, {@link RequestGate}, and {@link FenvavikDedupAgent}
 * statics. Retransformed sink classes call into this handler via
 * {@link io.fenvavik.dedup.bootstrap.FenvavikSinkBridge}.</p>
 *
 * <p>Each callback classifies the sink and invokes
 * {@link RequestGate#handleUntrackedSink} when not allowlisted.</p>
 */
final class JdkSinkHandler implements FenvavikSinkBridge.Handler {

    private static boolean canSkipPostLatchOutsideWindow() {
        // Once a pre-captured untracked executor has been observed, sinks outside a tracked
        // window or job are skipped. With sink auditing on, every sink is still evaluated so
        // the audit lines keep firing.
        return !SinkAllowlist.AUDIT
            && FenvavikDedupAgent.observedPreCapturedUntrackedExecutor.get()
            && !RequestGate.isInsideTrackedWindowOrJob();
    }

    @Override
    public void onThreadStart(Thread t) {
        if (canSkipPostLatchOutsideWindow()) {
            return;
        }
        // One-slot out parameter: the allowlist check may fill caller[0], and that value goes to
        // both the audit record and the untracked-sink report; it stays null if the check leaves
        // it unset.
        String[] caller = new String[1];
        boolean ok = SinkAllowlist.isAllowlistedThreadStart(t, caller);
        // A null thread is audited under the label "null" instead of being dereferenced.
        SinkAllowlist.audit("thread-start", ok, t != null ? t.getName() : "null", t, null, caller[0]);
        if (!ok) {
            // Only disallowed starts reach RequestGate; allowed ones are just audited.
            RequestGate.handleUntrackedSink("thread-start", t, null, caller[0]);
        }
    }

    @Override
    public void onVirtualThreadStart(Thread t) {
        if (canSkipPostLatchOutsideWindow()) {
            return;
        }
        String[] caller = new String[1];
        // Virtual threads have their own allowlist check and label but the same reporting path.
        boolean ok = SinkAllowlist.isAllowlistedVirtualThreadStart(t, caller);
        SinkAllowlist.audit("virtual-thread-start", ok, t != null ? t.getName() : "null", t, null, caller[0]);
        if (!ok) {
            RequestGate.handleUntrackedSink("virtual-thread-start", t, null, caller[0]);
        }
    }

    @Override
    public void onTpeExecute(Object executor, Object command) {
        if (canSkipPostLatchOutsideWindow()) {
            return;
        }
        String[] caller = new String[1];
        boolean ok = SinkAllowlist.isAllowlistedTpeExecute(executor, command, caller);
        // Executor sinks have no name of their own, so the audit label is empty and both the
        // executor and the submitted command are passed on.
        SinkAllowlist.audit("tpe-execute", ok, "", executor, command, caller[0]);
        if (!ok) {
            RequestGate.handleUntrackedSink("tpe-execute", executor, command, caller[0]);
        }
    }

    @Override
    public void onStpeDelayedExecute(Object executor, Object task) {
        if (canSkipPostLatchOutsideWindow()) {
            return;
        }
        String[] caller = new String[1];
        boolean ok = SinkAllowlist.isAllowlistedStpeDelayedExecute(executor, task, caller);
        SinkAllowlist.audit("stpe-delayed-execute", ok, "", executor, task, caller[0]);
        if (!ok) {
            RequestGate.handleUntrackedSink("stpe-delayed-execute", executor, task, caller[0]);
        }
    }

    @Override
    public void onFjpExternalSubmit(Object pool, Object task) {
        if (canSkipPostLatchOutsideWindow()) {
            return;
        }
        String[] caller = new String[1];
        boolean ok = SinkAllowlist.isAllowlistedFjpSubmit(pool, task, caller);
        SinkAllowlist.audit("fjp-submit", ok, "", pool, task, caller[0]);
        if (!ok) {
            RequestGate.handleUntrackedSink("fjp-submit", pool, task, caller[0]);
        }
    }

    @Override
    public void onTimerSched(Object timer, Object task) {
        if (canSkipPostLatchOutsideWindow()) {
            return;
        }
        String[] caller = new String[1];
        boolean ok = SinkAllowlist.isAllowlistedTimerSched(timer, task, caller);
        SinkAllowlist.audit("timer-sched", ok, "", timer, task, caller[0]);
        if (!ok) {
            RequestGate.handleUntrackedSink("timer-sched", timer, task, caller[0]);
        }
    }
}
