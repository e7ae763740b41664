package bea.jolt;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/*
	NwReader class is a thread tied to NwHdlr object to act as Reader
	in the network.
	Its main job is to read data from network and fit into IOBuf objects
	and to put those buffers into the InQ.
	The InQ is access protected so that no other thread can alter it while this
	thread is putting buffers into the InQ.
	If network error occurs then this thread will notify all threads waiting on
	response and notify NwHdlr of the disconnection.
*/
final class NwReader extends Thread {
	/* networking members */
	private String r_mod = "NwReader";

	/* communication members */
	private DataInputStream r_input;
	private InQ r_inq;

	/* encrypt members */
	private boolean[] r_rcv_initialized;
	/**
	 * Cipher state is held in one-element arrays so the position reached by one packet carries
	 * over to the next and stays shared with the caller that passed them in. The SSL constructor
	 * leaves them null.
	 */
	private int[] r_rcv_i;
	private int[] r_rcv_j;
	private byte[] r_rcv_table;

	/* other members */
	private NwHdlr r_nw;
	private boolean r_done;
	Exception r_exception;
	private boolean r_is_ssl = false;
	// Constructor
	//
	public NwReader(NwHdlr p_nw, DataInputStream p_input, InQ p_inq,
			boolean[] p_rcv_initialized, int[] p_rcv_i,
			int[] p_rcv_j, byte[] p_rcv_table) {
		super("LLENwReader");
		r_nw = p_nw;
		r_input = p_input;
		r_inq = p_inq;
		r_done = false;
		r_rcv_initialized = p_rcv_initialized;
		r_rcv_i = p_rcv_i;
		r_rcv_j = p_rcv_j;
		r_rcv_table = p_rcv_table;
		// If the security manager refuses, the thread keeps the daemon status inherited from its
		// creator.
		try {
			setDaemon(true);
		} catch (SecurityException e) {
		}
	}

	/**
	 * The SSL reader has no cipher state and learns the session id from the first header it reads.
	 */
	public NwReader(NwHdlr p_nw, DataInputStream p_input, InQ p_inq) {
		super("SSLNwReader");
		r_nw = p_nw;
		r_input = p_input;
		r_inq = p_inq;
		r_done = false;
		r_rcv_initialized = null;
		r_rcv_i = null;
		r_rcv_j = null;
		r_rcv_table = null;
		r_is_ssl = true;
		try {
			setDaemon(true);
		} catch (SecurityException e) {
		}
	}

	//
	// Tell the Reader to shutdown
	//
	public void done() {
		if (!isAlive() || r_done) {
			return;
		}
		// The flag is set before the interrupt so the read loop's catch blocks see it and exit
		// without reporting a network error.
		r_done = true;
		interrupt();
		Thread.currentThread();
		Thread.yield();
		return;
	}

	//
	// The NwReader main run method
	//
	public void run() {
		String me = "[" + r_nw.h_session_id + "] " + r_mod + ".run(): ";
		int error = 0;
		try {

			// Every message starts with a fixed 64-byte header that carries the total length. The
			// body is read only after the header is checked.
			byte[] buf = new byte[64];
			int i;

			/*
			 * As long as we wait for responses, just get as many responses and insert
			 * them into the InQ
			 */
			while (! r_done) {

				// error counts consecutive failures, and a successful header read resets it.
				try {
					r_input.readFully(buf, 0, 64);
					error = 0;
					// Over SSL the session id is not known until the first header arrives, so it
					// is taken from that header and the log prefix is rebuilt.
					if ((r_nw.h_session_id == -1) && r_is_ssl) {
						i = MsgHdr.getSessionId(buf);
						r_nw.h_session_id = i;
						r_nw.setSessionId(i);
						me = "[" + r_nw.h_session_id + "] " + r_mod + ".run(): ";
					}
				} catch (EOFException e) {
					if (r_done) {
						break;
					}
					r_exception = e;
					error++;
					r_nw.h_nwstate.setState(NwState.ERROR);
					break;
				} catch (IOException io) {
					if (r_done) {
						break;
					}
					// A failed header read is retried, and the sixth consecutive IOException ends
					// the reader.
					if (++error <= 5) {
						continue;
					}
					r_exception = io;
					r_nw.h_nwstate.setState(NwState.ERROR);
					break;
				} catch (Exception e) {
					if (r_done) {
						break;
					}
					r_exception = e;
					error++;
					r_nw.h_nwstate.setState(NwState.ERROR);
					break;
				}

				if (!MsgHdr.isValid(buf, 0)) {
					// an invalid header is treated as a network error
					error++;
					r_nw.h_nwstate.setState(NwState.ERROR);
					break;

				} else {
					int message_size = MsgHdr.getLength(buf);
					// The header is copied into the packet, so a length below 64 cannot hold a
					// valid message.
					if (message_size < 64) {
						// a length shorter than the header is treated as a network error
						error++;
						r_nw.h_nwstate.setState(NwState.ERROR);
						break;
					}
					byte[] packet = new byte[message_size];
					System.arraycopy(buf, 0, packet, 0, 64);

					try {
						r_input.readFully(packet, 64,
								(message_size - 64));
					} catch (EOFException e) {
						if (r_done) {
							break;
						}
						r_exception = e;
						error++;
						r_nw.h_nwstate.setState(NwState.ERROR);
						break;
					} catch (IOException io) {
						if (r_done) {
							break;
						}
						r_exception = io;
						error++;
						r_nw.h_nwstate.setState(NwState.ERROR);
						break;
					} catch (Exception e) {
						if (r_done) {
							break;
						}
						r_exception = e;
						error++;
						r_nw.h_nwstate.setState(NwState.ERROR);
						break;
					}

					/* decrypt the packet in place, starting at byte 32 */
					if (r_nw.h_encrypt && !r_is_ssl) {
						// Example: a 100-byte packet is decrypted from byte 32 for 68 bytes,
						// covering bytes 32 to 99. The keystream advances per byte, so packets
						// must be decrypted in arrival order, which this single thread keeps.
						i = 32;
						Update(r_rcv_initialized, r_rcv_i, r_rcv_j,
								r_rcv_table, packet, i, packet.length - 64 + i);
					}

					int msgid = MsgHdr.getMsgId(packet);
					IOBuf iobuf;

					/*
					 * Add/append response to InQ
					 */

					synchronized (r_inq) {
						// Lookup and insert run under the queue lock. If the existing buffer has
						// status bit 0x20 set, a fresh buffer with status 32 is appended for the
						// same message id.
						iobuf = r_inq.get(msgid);
						if (iobuf == null) {
							iobuf = new IOBuf(msgid, new byte[0], System.currentTimeMillis(),
									0);
							r_inq.append(msgid, iobuf);
						} else if ((iobuf.getStatus() & 0x20) != 0) {
							iobuf = new IOBuf(msgid, new byte[0], System.currentTimeMillis(),
									32);
							r_inq.append(msgid, iobuf);
						}
					}

					// Delivery happens outside the queue lock.
					iobuf.notifyOnBuf(-1, packet, 32);

					/*
					 * Check if we got EOS for a progressive buffer
					 */
					if (! MsgHdr.isReplyCode(packet, MsgHdr.J_CLOSE)) {
						continue;
					}

					// an end-of-stream reply ends the reader
					error = 0;
					// Clearing error skips the disconnect handling below.
					break;
				}
			}

			// Any failure wakes every waiting buffer with -33 and 128, then tells the handler the
			// link is gone.
			if (error > 0) {
				r_inq.notifyAllBuf(-33, 128);
				r_nw.onDisconnect();
			}
		} catch (ThreadDeath t) {
			// The network is marked failed before the thread dies, so a waiter on NwState is
			// woken.
			r_nw.h_nwstate.setState(NwState.ERROR);
			throw t;
		}
	}

	/*
	 ** This section is where it is all done.
	 */

	private boolean[] r_initialized = { false };
	private int[] r_i = { 0 };
	private int[] r_j = { 0 };
	private byte[] r_table = new byte[256];

	/**
	 * XORs data in place with a keystream drawn from table, i and j, advancing that state one step
	 * per byte. It returns 11 without touching data if initialized[0] is false, otherwise 0.
	 */
	private int Update(boolean initialized[], int i[], int j[], byte table[],
		byte data[], int offset, int numberOfBytes) {
		if (offset < 0) {
			offset= 0;
		}

		if (offset >= data.length) {
			return 0;
		}

		// The count is clipped to the end of data. A negative offset starts at 0, and an offset
		// past the end does nothing.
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
			// The loop works on locals, which are stored back once after all bytes are done.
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
			return (11);
		}
		return (0);
	}
}
