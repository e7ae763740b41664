package bea.jolt;

/**
 * NwState class keeps track of the network state, and makes sure
 * only valid state transitions occur.
 */
final class NwState {

  /* Jolt network states */
  static final int INIT = 1;
  static final int OPEN = 2;
  static final int ACTIVE = 3;
  static final int IDLE = 4;
  static final int DISCONNECT = 5;
  static final int CLOSED = 6;
  static final int ERROR = -1;

  /* Additional states for message send and receive */
  static final int MSG_SENT = 100;
  static final int MSG_RECD = 101;

  /*
   ** NwState class state attributes
   */
  private int s_state;
  private int s_count;
  private long s_last_rqst = 0;


  /*
   ** NwState class constructor.
   */
  public NwState() {
    s_state= INIT;
    s_count = 0;
    s_last_rqst = System.currentTimeMillis();
  }

	
  /**
   * This waits for at most one notify. On return the state may be ERROR or CLOSED rather than
   * IDLE, so callers must check it again.
   */
  synchronized void waitTillIdle() throws JoltException {
    String me = "NwState.waitTillIdle():";
    if(s_state == IDLE) {
	    return;
    }
    try
    {
	    wait();
    }
    catch (InterruptedException ie)
    {
	    throw new JoltException(me + Jolt.getString("NwState_wait_Interrupted"));
    }
  }

  /**
   * This method is used to change the state of the network connection.
   * Valid network state transitions are enforced by this method.
   *
   * @param newState - int, one of the defined NwState states
   * OR one of the pre-defined "message" states:
   *    MSG_SENT     // a message has been sent
   *    MSG_RECD     // a message has been received
   * @return int, the previous state
   */
  synchronized int setState(int newState) throws JoltException {
    String me = "NwState.setState(): ";
	
    int pstate = s_state;
	
    /* when state is set to ERROR, it stays there until we transition to CLOSED */
    if (s_state == ERROR && newState != ERROR) {
	    // Only CLOSED leaves ERROR. Any other request wakes a waiter and throws.
	    if (newState == CLOSED) {
		  s_state = CLOSED;
		  s_count = 0;
		  return pstate;
	    }
	    else {
		    notify();
		  throw new JoltException(me + Jolt.getString("NwState_Network_error"));
	    }
    }
	
    switch (newState) {
	case ERROR:
	    s_state = ERROR;
	    // Setting ERROR never throws. It only wakes one waiting thread.
	    notify();
	    break;
	// INIT, ACTIVE and IDLE can't be requested directly. ACTIVE and IDLE are reached only through
	// MSG_SENT and MSG_RECD.
	case INIT:
	    s_state = ERROR;
	    break;
	case OPEN:
	    switch (pstate) {
		case INIT:
		case DISCONNECT:
		    s_state = OPEN;
		    break;
		default:
		    s_state = ERROR;
		    break;
	    }
	    break;
	case ACTIVE:
	    s_state = ERROR;
	    break;
	case IDLE:
	    s_state = ERROR;
	    break;
	case DISCONNECT:
	    switch (pstate) {
		case IDLE:
		case DISCONNECT:
		    s_state = DISCONNECT;
		    break;
		default:
		    s_state = ERROR;
		    break;
	    }
	    break;
	case CLOSED:
	    switch (pstate) {
		case IDLE:
		case DISCONNECT:
		    s_state = CLOSED;
          s_count = 0;
          notify();
		    break;
		default:
		    s_state = ERROR;
		    break;
	    }
	    break;
	// Each send moves to ACTIVE and counts one outstanding request.
	case MSG_SENT:
	    switch (pstate) {
		case OPEN:
		case ACTIVE:
                case IDLE:
		    s_state = ACTIVE;
          s_last_rqst = System.currentTimeMillis();
          s_count++;
		    break;
		default:
		    s_state = ERROR;
		    break;
	    }
	    break;
	// Example: two sends then one receive leave the count at 1 and the state ACTIVE. The second
	// receive brings it to 0, switches to IDLE and wakes a waiter. A receive is valid only while
	// ACTIVE.
	case MSG_RECD:
	    switch (pstate) {
		case ACTIVE:
          s_last_rqst = System.currentTimeMillis();
          if(s_count > 0) {
            s_count--;
          }
          if(s_count == 0) {
		      notify();
		      s_state = IDLE;
          }
		    break;
		default:
		    s_state = ERROR;
		    break;
	    }
	    break;
	default:
	    /* undefined state */
	    s_state = ERROR;
	    break;
    }
	
    /* if state has gone to error, we need to notify waiting threads */
    if (s_state == ERROR && newState != ERROR) {
	    // An invalid transition leaves the state at ERROR, wakes a waiter and throws.
	    notify();
	    throw new JoltException(me + Jolt.getString("NwState_Invalid_network_state_transition"));
    }
	
    return pstate;  /* return previous state */
  }


/**
 * This getState method simply returns the current network state.
 *
 * @return int, running state of Jolt network connection (see NwState for 
 * defined states).
 */
  synchronized int getState() {
    return s_state;
  }



  /**
   * This is the time of the last send or receive, initially the construction time.
   */
  synchronized long getLastRequestTime() {
    return s_last_rqst;
  }

	
/**
 * toString method returns the current running state of the Jolt network
 * connection as a String.
 *
 * @return String, current running state of Jolt network connection.
 */
  public synchronized String toString() {
    String state;
	
    switch(s_state) {
	case INIT:
	    state = "INIT";
	    break;
	case OPEN:
	    state = "OPEN";
	    break;
	case ACTIVE:
	    state = "ACTIVE";
	    break;
	case IDLE:
	    state = "IDLE";
	    break;
	case DISCONNECT:
	    state = "DISCONNECT";
	    break;
	case CLOSED:
	    state = "CLOSED";
	    break;
	case ERROR:
	    state = "ERROR";
	    break;
	default:
	    state = "UNKNOWN";
	    break;
    }
	
    return state;
	
  }
	
}
