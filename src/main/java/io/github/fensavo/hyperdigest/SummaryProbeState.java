/*
 * Tracks one notification self-test at a time, keyed by a random UUID token and moving from
 * WAITING to RUNNING to a final phase. start allocates the token and a deadline from the injected
 * elapsed-time clock. claim, beginGeneration, report and postFailed each look the run up by token
 * and act only from particular phases. Each of these first moves an overdue pending run to
 * TIMEOUT. All changes happen under the instance lock and replace the immutable Run record, so a
 * Run a caller already holds stays a snapshot. matchesNotification and body support building and
 * recognizing the posted notification.
 */
package io.github.fensavo.hyperdigest;

import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Race-safe bookkeeping for the real notification probe.  Identity is the
 * transport token carried by the posted Notification.extras, not equality of
 * the user-visible text.
 */
final class SummaryProbeState {
    static final String METHOD_CLAIM = "claim_summary_test";
    static final String METHOD_CANCEL = "cancel_unposted_summary_test";
    static final String PACKAGE = "io.github.fensavo.hyperdigest";
    static final String CHANNEL = "localai_selftest";
    static final int NOTIFICATION_ID = 0x4c41_494e;
    static final String EXTRA_TOKEN = "localai.test_token";
    static final String TITLE = "LocalAiNotif 测试通知";
    static final long DISPLAY_MS = 30_000L;
    /**
     * A run that is still pending 90000 ms after start becomes TIMEOUT on the next call that
     * checks it.
     */
    static final long TIMEOUT_MS = 90_000L;
    static final String TOKEN = "token";
    static final String OUTCOME = "outcome";
    static final String PHASE = "phase";
    static final String POSTING_UID = "posting_uid";
    static final String DEADLINE = "deadline_elapsed";

    /**
     * The wire strings differ from the constant names for RUNNING ("started") and FAILED ("fail").
     */
    enum Phase {
        WAITING("waiting"),
        RUNNING("started"),
        SUCCESS("success"),
        FAILED("fail"),
        TIMEOUT("timeout");

        final String wireValue;

        Phase(String value) {
            this.wireValue = value;
        }
    }

    enum Outcome {
        SUCCESS,
        NOT_OBSERVED,
        DEADLINE,
        POST_FAILED,
        RECORD_CHANGED,
        INFERENCE_FAILED,
        WRITEBACK_FAILED;

        /**
         * Matching is exact and case-sensitive. Only the four reportable outcomes parse; the other
         * three are set internally by expire and postFailed, and report refuses them in any case.
         */
        static Outcome fromReport(String raw) {
            if (raw == null) return null;
            switch (raw) {
            case "SUCCESS":
                return SUCCESS;
            case "RECORD_CHANGED":
                return RECORD_CHANGED;
            case "INFERENCE_FAILED":
                return INFERENCE_FAILED;
            case "WRITEBACK_FAILED":
                return WRITEBACK_FAILED;
            default:
                return null;
            }
        }
    }

    /**
     * outcome stays null while the run is WAITING or RUNNING.
     */
    record Run(
            String token,
            long deadlineElapsed,
            Phase phase,
            Outcome outcome) {

        boolean pending() {
            return phase == Phase.WAITING || phase == Phase.RUNNING;
        }
    }

    private final LongSupplier elapsedRealtime;
    private Run active;
    /**
     * Cleared by start, set once by beginGeneration, and required by report before a SUCCESS is
     * accepted.
     */
    private boolean generationStarted;

    SummaryProbeState(LongSupplier elapsedRealtime) {
        this.elapsedRealtime = elapsedRealtime;
    }

    /** Allocates a new unforgeable identity unless one run is already active. */
    synchronized Run start() {
        long now = elapsedRealtime.getAsLong();
        // Expiring first means an overdue pending run no longer blocks a new start; a finished run
        // is simply replaced.
        expire(now);
        if (active != null && active.pending()) return null;
        active = new Run(UUID.randomUUID().toString(), now + TIMEOUT_MS,
                Phase.WAITING, null);
        generationStarted = false;
        return active;
    }

    synchronized Run get(String token) {
        expire(elapsedRealtime.getAsLong());
        // The token must equal the active one exactly, and a null token never matches.
        return matches(token) ? active : null;
    }

    /** Moves a waiting run to running once its posted notification is seen. */
    synchronized Run claim(String token) {
        // get takes the same monitor again, which is allowed because Java locks are reentrant.
        Run run = get(token);
        if (run == null || run.phase != Phase.WAITING) return null;
        return transition(Phase.RUNNING, null);
    }

    /** Lets only the first generation request of a running probe proceed. */
    synchronized boolean beginGeneration(String token) {
        Run run = get(token);
        // A second call for the same run returns false, so at most one generation proceeds per
        // start.
        if (run == null || run.phase != Phase.RUNNING || generationStarted) {
            return false;
        }
        generationStarted = true;
        return true;
    }

    /** Records the final outcome of a running probe; success needs a started generation. */
    synchronized boolean report(String token, Outcome outcome) {
        Run run = get(token);
        if (run == null || run.phase != Phase.RUNNING || outcome == null) {
            return false;
        }
        switch (outcome) {
        case SUCCESS:
            // A SUCCESS report before any generation has begun leaves the run RUNNING and returns
            // false.
            if (!generationStarted) return false;
            transition(Phase.SUCCESS, outcome);
            return true;
        case RECORD_CHANGED:
        case INFERENCE_FAILED:
        case WRITEBACK_FAILED:
            transition(Phase.FAILED, outcome);
            return true;
        case NOT_OBSERVED:
        case DEADLINE:
        case POST_FAILED:
        default:
            return false;
        }
    }

    /** Closes an allocated-but-unavailable posting slot without a deadline wait. */
    synchronized boolean postFailed(String token) {
        Run run = get(token);
        if (run == null || run.phase != Phase.WAITING) return false;
        transition(Phase.FAILED, Outcome.POST_FAILED);
        return true;
    }

    private void expire(long now) {
        // Expiry happens once now reaches the deadline; for example, a start at 1000 sets the
        // deadline to 91000, and a call at 91000 expires the run.
        if (active == null || !active.pending() || now < active.deadlineElapsed) {
            return;
        }
        // A run that was never claimed becomes NOT_OBSERVED, while one that was claimed but not
        // finished becomes DEADLINE.
        Outcome outcome = active.phase == Phase.WAITING
                ? Outcome.NOT_OBSERVED
                : Outcome.DEADLINE;
        transition(Phase.TIMEOUT, outcome);
    }

    private Run transition(Phase phase, Outcome outcome) {
        // Keeps the token and deadline; every caller has already confirmed that active is
        // non-null.
        active = new Run(active.token, active.deadlineElapsed, phase, outcome);
        return active;
    }

    private boolean matches(String token) {
        return active != null && active.token.equals(token);
    }

    /** Package, channel, fixed ID, and token must all name one probe post. */
    static boolean matchesNotification(
            String posterPackage,
            String targetPackage,
            String channelId,
            int notificationId,
            String posterToken,
            String expectedToken) {
        // 36 characters is the length of UUID.toString(), the format start issues.
        return PACKAGE.equals(posterPackage)
                && PACKAGE.equals(targetPackage)
                && CHANNEL.equals(channelId)
                && notificationId == NOTIFICATION_ID
                && posterToken != null
                && posterToken.length() == 36
                && posterToken.equals(expectedToken);
    }

    /**
     * Uses the first 8 characters of bookingCode, so shorter input throws
     * StringIndexOutOfBoundsException.
     */
    static String body(String bookingCode) {
        return "社区图书馆明天临时闭馆，预约的图书可改到周五领取，预约编号 "
                + bookingCode.substring(0, 8) + "。";
    }
}
