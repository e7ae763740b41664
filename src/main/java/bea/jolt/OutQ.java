package bea.jolt;

import java.util.Hashtable;

//
//	OutQ class is a synchronized queue of IOBuf objects
//	keyed by sequence number.

final class OutQ extends Hashtable {
	/**
	 * Live keys run from o_head to o_tail - 1, and putInQ hands out consecutive ids.
	 */
	private int o_head;
	private int o_tail;
	
	private static String o_mod= "OutQ";
	
	// Public synchronized methods to do the main processing
	//
	synchronized int putInQ(IOBuf iobuf) {
		String me = o_mod+".putInQ(): ";
		int id= o_tail++;
		super.put(new Integer(id), iobuf);
		// This wakes one waiting reader.
		notify();
		return id;
		}
	
	synchronized IOBuf getFromQ() {
		String me = o_mod+".getFromQ(): ";
		IOBuf iobuf;
		Integer key ;
		// Grab the next entry from the queue.  If it's not in
		// the queue, wait for it.
		//
		key = new Integer(o_head);
		// Buffers leave strictly in id order, and an interrupt returns null. Taking a buffer does
		// not remove it from the table; remove(id) does that.
		while ((iobuf= (IOBuf) get(key)) == null) {
			try {wait();}
			catch (InterruptedException e) {return null;}
			}

		// Advance the head of the queue
		//
		o_head++;
		return iobuf;
		}
	
	synchronized void remove(int id) {
		super.remove(new Integer(id));
		return;
		}
	}
