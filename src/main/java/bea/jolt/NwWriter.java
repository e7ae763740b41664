package bea.jolt;

import java.io.OutputStream;

/*
	NwWriter class is a thread tied to NwHdlr object to act as Writer in
	the network.
	Its main job is to read data from OutQ, extract IOBuf objects and to send
	its contents to server.  The sole source of data for this thread is the OutQ.
	Each buffer is marked as written or as failed after the write attempt.
*/
final class NwWriter extends Thread {

  /* networking member */
  private String w_mod= "NwWriter";
  private OutputStream w_output;
  private OutQ w_outq;

  /* encryption members */
  private boolean[] w_snd_initialized;
  private int[] w_snd_i;
  private int[] w_snd_j;
  private byte[] w_snd_table;

  /* other members */
  private boolean w_done;
  private NwHdlr w_nw;
  private boolean w_is_ssl= false;
  private String me = null;

  // Constructor
  //
  public NwWriter(NwHdlr p_nw, OutputStream p_output, OutQ p_outq,
  				boolean[] p_snd_initialized, int[] p_snd_i, int[] p_snd_j, byte[] p_snd_table) {
    super("LLENwWriter");
    w_nw= p_nw;
    w_output= p_output;
    w_outq= p_outq;
    w_done= false;
    w_snd_initialized= p_snd_initialized;
    w_snd_i= p_snd_i;
    w_snd_j= p_snd_j;
    w_snd_table= p_snd_table;
    // If the security manager refuses, the inherited daemon status stays.
    try {setDaemon(true);}
    catch (SecurityException e) {}
  }

  public NwWriter(NwHdlr p_nw, OutputStream p_output, OutQ p_outq) {
    super("SSLNwWriter");
    w_nw= p_nw;
    w_output= p_output;
    w_outq= p_outq;
    w_done= false;
    w_snd_initialized= null;
    w_snd_i= null;
    w_snd_j= null;
    w_snd_table= null;
    w_is_ssl = true;
    try {setDaemon(true);}
    catch (SecurityException e) {}
  }

  //
  // Tell the Writer to shutdown
  //
  public void done() {
    if (!isAlive() || w_done) {
      return;
    }

    // The flag alone cannot wake a thread blocked in getFromQ, so a buffer with status 0x400 is
    // queued to make it return and end the loop.
    w_done= true;

    // queue a "done" buffer to wake up the writer thread
    IOBuf iobuf= new IOBuf(0, new byte[0], 0L, 
			     1024);
    w_outq.putInQ(iobuf);
    Thread.currentThread();
    Thread.yield();
    return;
  }

  /**
   * Only the log prefix changes. run rebuilds it from the handler's session id when it starts.
   */
  public void setSessionId(int session_id) {
    me = "[" + session_id + "] "+w_mod+".run(): ";
  }

  //
  // The NwWriter main run method
  //
  public void run() {
    me = "[" + w_nw.h_session_id + "] "+w_mod+".run(): ";
    int error= 0;

    try {
        while (! w_done) {
            IOBuf iobuf= w_outq.getFromQ();
            int pstatus;

            // getFromQ returns null when interrupted, and the loop then rechecks w_done.
            if (iobuf == null) {
                continue;
            }

            pstatus= iobuf.getStatus();

            if ((pstatus & 0x400) != 0) {
                break;
            }

            // Only buffers with status bit 2 or 4 are sent. Others are taken off the queue and
            // skipped.
            if ((pstatus & 2) == 0 && (pstatus & 4) == 0) {
                continue;
            }

            byte[] buf= iobuf.getData();

            /* encrypt the packet in place, starting at byte 32 */
            if (!w_is_ssl && w_nw.h_encrypt) {
                // The count works out to buf.length - 32, so bytes 32 to the end are encrypted and
                // the first 32 go out as they are. Encryption must follow send order, which holds
                // because this is the only sender.
                int offset= 32;
                Update(w_snd_initialized, w_snd_i, w_snd_j, w_snd_table,
                       buf, offset, offset + (buf.length - 64));
            }

            int wstatus;
            // A failed write is not retried. The buffer is marked 64 instead of 8 and the loop
            // goes on.
            try {
                w_output.write(buf, 0, buf.length);
                wstatus= 8;
            } catch (Exception io) {
                wstatus= 64;
            }
            iobuf.notifyOnBuf(4, null, wstatus);

        }
        } catch (ThreadDeath t) {
            w_nw.h_nwstate.setState(NwState.ERROR);
            throw t;
        }
  }

  private boolean[] w_initialized = { false };
  private int[] w_i = { 0 };
  private int[] w_j = { 0 };
  private byte[] w_table = new byte[256];
    
  /**
   * This is the same keystream routine as the reader's, run on the send-side state.
   */
  private int Update(boolean initialized[], int i[], int j[], byte table[],
  			byte data[], int offset, int numberOfBytes) {
    if (offset < 0) {
    	offset= 0;
    }

    if (offset >= data.length) {
    	return 0;
    }

    if (offset+numberOfBytes > data.length) {
    	numberOfBytes= data.length-offset;
     }

     if (initialized[0]) {
     	int inPos;
     	int outPos;
     	int lastByte;
     	byte table_i;
     	byte table_j;
     	byte outByte;
     	byte inByte;
     	int local_i;
     	int local_j;
     	byte tempSwap;

	inPos= offset;
	outPos= offset;
	lastByte= offset+numberOfBytes-1;
	local_i= i[0]; local_j= j[0];

	while (inPos <= lastByte) {
	  table_i= table[local_i= (local_i + 1) & 0xff];
	  table_j= table[local_j= (local_j + table_i) & 0xff];

	  tempSwap= table_j;
	  table_j= table_i;
	  table_i= tempSwap;
	  table[local_i]= table_i;
	  table[local_j]= table_j;
	  outByte= table[(table_i + table_j) & 0xff];
	  inByte= data[inPos++];
	  data[outPos++]= (byte) (inByte ^ outByte);
	}

	i[0]= local_i;
	j[0]= local_j;

      } else {
	/*
	 ** ERROR ** Initialization function has not been called.
	 */
	return(11);
	}
	return(0);
	}
      }
