package bea.jolt;

/**
 * Whether a session's connection is still up; the network handler reports its loss here.
 */
final class SessionState {

    private boolean s_connected = true;

    /**
     * Synchronized so that a loss reported on the network handler's thread is seen by every other
     * thread.
     */
    synchronized void onDisconnect() {
        s_connected = false;
    }

    synchronized boolean isConnected() {
        return s_connected;
    }
}
