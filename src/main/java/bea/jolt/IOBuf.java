package bea.jolt;

// Class IOBuf
//
// NOTE: We use synchronized methods because IOBuf objects are shared between
//       the reader, writer, and idler threads.
//
final class IOBuf {
    
    // Constants identifying particular status settings:
    //
    static final int DUPLICATE_STATUS    = 0x01;    
    /**
     * Each flag is its own single bit, so a status can hold several at once: setStatus ORs them in
     * and waitOnBuf and notifyOnBuf test them with AND. DUPLICATE_STATUS above uses bit 0x01 and
     * is also the value waitOnBuf returns when the status is already the one asked for.
     */
    static final int READY_TO_SEND       = 0x02;
    static final int WAITING_FOR_SEND    = 0x04;
    static final int SENT                = 0x08;
    static final int WAITING_TO_RECEIVE  = 0x10;
    static final int RECEIVED            = 0x20;    
    static final int WRITE_ERROR         = 0x40;
    static final int READ_ERROR          = 0x80;
    static final int SEND_TIMEOUT        = 0x100;
    static final int CANCELLED           = 0x200;
    
    static final int CLOSED              = 0x400;
    
    /**
     * All bits are set, so as a mask this matches any status that is not NO_STATUS.
     */
    static final int ANY_STATUS          = -1;
    static final int NO_STATUS           = 0;
    
    // =========================================================================
    // DESCRIPTION OF DATA FIELDS
    //
    // =========================================================================

    private int i_msg_id;         // message identifier
    private byte[] i_data;        // outgoing or incoming data
    /**
     * This is the start point for a timed waitOnBuf, so the timeout is counted from this moment
     * and not from when the wait begins.
     */
    private long i_timestamp;     // system time data was received or sent
    private int i_status;         // current status of the IOBuf
    private IOBuf i_next_iobuf;   // pointer to next IOBuf in queue
    /**
     * Cleared when a wait starts and set by notifyOnBuf, so a notify sent before the wait cannot
     * release it.
     */
    private boolean i_byNotify;   // Method by which waitOnBuf() was released
    
    // =========================================================================
    
    private static String i_mod = "IOBuf";    // tracing module name
    
    // =========================================================================
    // IOBuf()
    //
    // Constructor method
    //
    // =========================================================================

    public IOBuf(int msg_id, byte[] data, long timestamp, int status)
    {
        i_msg_id         = msg_id;      // Record message identifier
        i_data           = data;        // Pointer to data in buffer        
        i_timestamp      = timestamp;   // Time data was received or sent
        i_status         = status;      // Current status of the IOBuf
        i_next_iobuf     = null;        // No next IOBuf yet
    }

    // =========================================================================
    // waitOnBuf()
    //
    // Description: Wait on IOBuf for a particular state to occur
    //
    // Arguments:
    //      mask - Bit mask representing wait condition. If the IOBuf is in
    //             any of these states when the wait starts, the wait returns
    //             immediately.
    //
    //      newStatus - New IOBuf status to wait for. Useful for reusing IOBuf.
    //
    //      timeout - Maximum time to wait in milliseconds.
    //
    // Returns: Current state of IOBuf, or DUPLICATE_STATUS if the IOBuf
    //          already has newStatus.
    //
    // Notes: Release using either timeout, interrupt, or notify
    //
    // =========================================================================

    synchronized int waitOnBuf (int mask, int newStatus, long timeout) 
    throws InterruptedException
    {
        // The trace prefix is built but not used in this method.
        String s = i_mod + ".waitOnBuf():";
    
        // If the status of the IOBuf matches any of the  mask bits
        // then return the current status.

        if ((i_status & mask) != 0) {

            // This check runs before the duplicate check, so a status that matches the mask wins
            // even if it also equals newStatus.
            return i_status;
        }

        // If the current status of the IOBuf is already newStatus then
        // return indicating there's already a duplicate status, which
        // isn't an error but a special case. This can happen when a
        // particular IOBuf is being reused for successive messages.

        if (i_status == newStatus) {
        
            return DUPLICATE_STATUS;
        }

        // Set the IOBuf status to the new status it should have when we start
        // to wait for the status to change.

        setStatus(newStatus);

        // If a timeout is specified then wait only that long.

        if ((timeout != 0)) {

            long start = System.currentTimeMillis();
		// The budget is reduced by the time already passed since i_timestamp. With timeout 5000
		// and a timestamp 2000 ms old, the wait lasts at most 3000 ms. If that time has already
		// passed, the loop never runs and the current status is returned at once.
		long wait = timeout - (start - i_timestamp);
            i_byNotify = false;

            // Keep waiting until we wait the proper amount of time or until
            // the wait is interrupted by a call to notify().
            //
            // Note that we are protected against spurious wakeups.

            while ((wait > 0) && (!i_byNotify)) {

                wait(wait);

                // if we were notified, then break out or else
                // recompute our wait time and wait again

                if (i_byNotify) {
                    break;
                }

                // NOTE: If the wait method returns instead of being notified,
                // the reason may be because it timed out or because some of
                // the spurious wakeups happen. Our wait time now accounts for
                // the possibly spurious wakeup. This will cause the wait to
                // take a little longer than it should but still be reasonably
                // accurate.

                long stop = System.currentTimeMillis();
                // Only the time actually slept is taken off. A wakeup after 1200 of 3000 ms leaves
                // 1800.
                wait -= (stop - start);
                start = stop;
            }
        }

        // Otherwise, do a non timed wait operation.

        else {

            // Again, we protect against spurious wakeups. We cannot count on
            // the thread waking up only when the status changes. We count on
            // it only waking up when notify or interrupt is called.

            i_byNotify = false;
            while (!i_byNotify) {
                // Only notifyOnBuf can end this loop. An interrupt leaves the method with
                // InterruptedException, and the status is not returned.
                wait();
            }
        }

        return i_status;
    }

    // =========================================================================
    // notifyOnBuf()
    //
    // Description: Notify on IOBuf that something has happened
    //
    // Arguments:
    //     mask - Mask of status changes which will trigger a notify.
    //
    //     status - The new status of the IOBuf.
    //
    // Returns the old status of the IOBuf.
    //
    //
    // =========================================================================

    synchronized int notifyOnBuf (int mask, byte[] data, int status)
    {
        String s = i_mod + ".notifyOnBuf():";
        // The trace prefix is built but not used in this method.
        int oldStatus;
        
        // Save the old IOBuf status until after the notify is complete.
        
        oldStatus = i_status;
        
        // Set new data and status
        
        if (data != null) {
            i_data = data;
        }
        // The status is replaced as a whole, unlike setStatus, which ORs bits in. A null data
        // argument keeps the existing buffer.
        i_status = status;

        // If any of the bits in the status match one of the watched bits
        // the notify the sleeping thread.

        if ((oldStatus & mask) != 0) {

            // Flag that the thread was released by notify()

            i_byNotify = true;

            // This wakes a single thread waiting on this IOBuf's monitor.
            notify();
        }

        // Callers get back the status the buffer had before this call.
        return oldStatus;
    }

    
    // =========================================================================
    // notifyAllBuf()
    //
    // Description: Notify on all IOBuf in queue that something has changed
    //
    // Arguments:
    //     mask - Mask of status changes which will trigger a notify.
    //
    //     status - The new status of the IOBuf.
    //
    // Returns nothing
    //
    //
    // =========================================================================

    synchronized void notifyAllBuf (int mask, int status)
    {
        // The walk starts with this buffer and follows the chain to its end. It holds this lock
        // while each buffer's own lock is taken in turn.
        IOBuf nextBuf = this;
        while (true) {
            nextBuf.notifyOnBuf (mask, null, status);
            nextBuf = nextBuf.i_next_iobuf;
            if (nextBuf == null) {
                break;
            }
        }
    }
    
    // =========================================================================
    // getData()
    //
    // Description: Get the data portion of the IOBuf.
    //
    // Arguments: None
    //
    // Returns: Buffer or null if doesn't exist
    //
    // =========================================================================

    synchronized byte[] getData()
    {
        return i_data;
    }

    
    // =========================================================================
    // getTime()
    //
    // Description: Get the time
    //
    // Arguments: None
    //
    // Returns: Time value for this IOBuf.
    //
    // =========================================================================

    synchronized long getTime()
    {
        return i_timestamp;
    }

    // =========================================================================
    // setStatus()
    //
    // Description: set and OR the status flags of this IOBuf.
    //
    // Returns nothing
    //
    //
    // =========================================================================
    
    synchronized void setStatus (int status)
    {
        i_status |= status;
    }

    // =========================================================================
    // getStatus()
    //
    // Description: get the current status flags of this IOBuf.
    //
    // Returns status flags
    //
    //
    // =========================================================================
    
    synchronized int getStatus ()
    {
        return i_status;
    }

    
    // =========================================================================
    // appendBuf()
    //
    // Description: Append a new IOBuf object onto the linked list of them
    //              already started from this one. Return the number of IOBuf
    //              objects in the linked list.
    //
    // =========================================================================
    
    int appendBuf (IOBuf iobuf)
    {
        // The count includes this buffer and the appended one. Appending to a chain of 2 returns
        // 3.
        IOBuf nextBuf = this;
        int count = 1;
        
        while (nextBuf.i_next_iobuf != null) {
            nextBuf = nextBuf.i_next_iobuf;
            count++;
        }
        nextBuf.i_next_iobuf = iobuf;
        return ++count;
    }
    
    // =========================================================================
    // getNext()
    //
    // Description: Get the next pointer from this IOBuf object
    //
    // Returns: Pointer to next IOBuf or null
    //
    //
    // =========================================================================
    
    synchronized IOBuf getNext() {
        return i_next_iobuf;
    }
    
    // =========================================================================
    // Stat(int state)
    //
    // Returns a string representing the current states of state argument. For
    // debugging this is much more readable than having to use arrays of strings
    // and decode the IOBuf status by hand.
    //
    // =========================================================================
    
    static String Stat (int state)
    {
        // For example, Stat(0x0A) gives "(10:READY_TO_SEND:SENT)". NO_STATUS and ANY_STATUS are
        // named alone and return early.
        String s = "("+state;
        
        if (state == NO_STATUS) {
            s = s + ":NO_STATUS)";
            return s;
        } else if (state == ANY_STATUS) {
            s = s + ":ANY_STATUS)";
            return s;
        }
        if ((state & DUPLICATE_STATUS) != 0) {
            s = s + ":DUPLICATE_STATUS";
        }
        if ((state & READY_TO_SEND) != 0) {
            s = s + ":READY_TO_SEND";
        }
        if ((state & WAITING_FOR_SEND) != 0) {
            s = s + ":WAITING_FOR_SEND";
        }
        if ((state & SENT) != 0) {
            s = s + ":SENT";
        }
        if ((state & WAITING_TO_RECEIVE) != 0) {
            s = s + ":WAITING_TO_RECEIVE";
        }
        if ((state & RECEIVED) != 0) {
            s = s + ":RECEIVED";
        }
        if ((state & WRITE_ERROR) != 0) {
            s = s + ":WRITE_ERROR";
        }
        if ((state & READ_ERROR) != 0) {
            s = s + ":READ_ERROR";
        }
        if ((state & SEND_TIMEOUT) != 0) {
            s = s + ":SEND_TIMEOUT";
        }
        if ((state & CANCELLED) != 0) {
            s = s + ":CANCELLED";
        }
        if ((state & CLOSED) != 0) {
            s = s + ":CLOSED";
        }
        return s+")";
    }
}
