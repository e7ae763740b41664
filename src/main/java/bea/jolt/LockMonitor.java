package bea.jolt;

/**
 * A shared/exclusive lock: service calls hold it shared, ending the session holds it exclusively
 * so that it waits for the calls in progress.
 */
final class LockMonitor {

    private int l_shared;
    private boolean l_exclusive;

    synchronized void getShareLock() {
        // A shared taker waits only while the exclusive lock is held.
        while (l_exclusive) {
            waitQuietly();
        }
        l_shared++;
    }

    synchronized void getExclusiveLock() {
        while (l_exclusive || l_shared > 0) {
            waitQuietly();
        }
        l_exclusive = true;
    }

    /**
     * At most one kind is held at a time; a release with nothing held changes nothing.
     */
    synchronized void releaseLock() {
        if (l_exclusive) {
            l_exclusive = false;
        } else if (l_shared > 0) {
            l_shared--;
        }
        // Wakes waiters of both kinds so that each can recheck its condition.
        notifyAll();
    }

    private void waitQuietly() {
        try {
            wait();
        } catch (InterruptedException e) {
            // wait clears the interrupt status; the interrupt surfaces as an unchecked
            // JoltException.
            throw new JoltException(Jolt.getString("NwState_wait_Interrupted"));
        }
    }
}
