/*
 * PPMIClient buffers monitoring data items and a background daemon thread posts them in batches
 * over HTTP to one URL. enqueue adds items to the Buffer and wakes that thread once the buffer
 * holds 80% of the batch limit. run waits on the client's own monitor, flips out up to m_nMaxBatch
 * items, records size statistics, and calls transmit outside that lock. transmit writes the chunk
 * with SOAPGen into a UTF-8 POST body; an IOException pushes the items back and shuts the client
 * down through the group's manager. externalShutdown stops the loop, waits on shutdownBarrier for
 * any transmit in progress, and returns what remains; start must be called before anything is
 * sent.
 */
package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.common.Buffer;
import com.drarirex.pt.ppm.common.IData;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import psft.pt8.pshttp.PSHttp;
import psft.pt8.pshttp.PSHttpFactory;

/**
 * PPMIClient transmits a buffer of messages to managed destination
 * in a synchronous manner.
 */
public class PPMIClient implements Runnable {

  /**
   * Milliseconds run waits per pass before checking the buffer again.
   */
  private final static int PAUSE_TIME = 500;
  /**
   * Sent as the PSTimeout request header on every POST.
   */
  private final static int TRANSMISSION_TIMEOUT = 60000;

  private String m_sUrl;
  private String m_sId;
  private PPMIClientGroup m_group;
  private Buffer m_buffer;
  private boolean m_bRunning;
  private boolean m_bShutdown = false;
  private int m_dropped;
  private int m_nMaxBatch;
  /**
   * Wake-up threshold is m_nMaxBatch * 0.8, e.g. a batch limit of 100 wakes the sender at 80
   * items; with no limit the threshold is never reached and only the timed wait sends.
   */
  private static final double FILL_RATIO = 0.8;
  private List m_outstanding;
 
  private long m_bytesProcessed = 0; // bytes passed on by this client.
  private long m_itemsProcessed = 0; // data items transfered so far.
  private int m_totalRetries = 0;
  private long m_maxBufferSize = 0;

  // weighted average. non-statistical. 
  private long m_avgBufferSize = 0;
  /**
   * Each new sample gets weight 1/101, e.g. average 0 and size 1010 gives (0*100+1010)/101 = 10,
   * using integer division.
   */
  private static int AVG_WEIGHT = 100;
  /**
   * Held for the whole of transmit, so externalShutdown cannot flip the buffer while a chunk is
   * being sent or pushed back.
   */
  private Object shutdownBarrier = new Object();
  private long m_lastTransmitTime = 0;
  private PSHttpFactory m_fac;
  /**
   * URL hash computed once; the group XORs it with an item's key hash and sends the item to the
   * client with the largest result.
   */
  private int m_hashCode;
  
  /**
   * The URL is parsed only to validate it; a malformed one becomes a MonitorException and no
   * client is built.
   */
  PPMIClient(String sUrl, String sId, PPMIClientGroup group, int nMaxBatch, int bufferSize) throws MonitorException {
    try {
      URL test = new URL(sUrl);
    } catch(MalformedURLException e) {
      throw new MonitorException(e.getMessage(), e);
    }
    m_sUrl = sUrl;
    m_hashCode = m_sUrl.hashCode();
    m_sId = sId;
    m_group = group;
    m_nMaxBatch = nMaxBatch;
    // Zero or negative means no batch limit.
    if(m_nMaxBatch <= 0) m_nMaxBatch = Integer.MAX_VALUE; 
    m_buffer = new Buffer(false, bufferSize);
    m_dropped = 0;
    m_fac = new PSHttpFactory();
    // DEBUG: HTTP debug output goes to stdout.
    PSHttpFactory.setDebugStream( System.out );
    MonitorContext.get().log("New PPMIClient Id:"+sId+" Url:"+sUrl+" Group:"+group.getName());
  }

  /**
   * notify needs the monitor, hence the synchronized block; below the threshold items are still
   * picked up after the sender's next timed wait.
   */
  public void enqueue(List items) {
    m_dropped += m_buffer.add(items);
    if(m_buffer.count() >= m_nMaxBatch * FILL_RATIO) {
      synchronized(this) {
        notify();
      }
    }
  }

  public void enqueue(IData item) {
    m_dropped += m_buffer.add(item);
    if(m_buffer.count() >= m_nMaxBatch * FILL_RATIO) {
      synchronized(this) {
        notify();
      }
    }    
  }

  public String getUrl() {
    return m_sUrl;
  }  

  int carpHash() {
    return m_hashCode;
  }

  public String getID() { return m_sId; }
  public PPMIClientGroup getGroup() { return m_group; }
  public String getGroupName() { return m_group.getName(); }

  // Pass data from buffer to the client
  public void run() {
    while(m_bRunning) {
      try {
        List l = null;
        synchronized(this) {
          // Loops until the threshold is met, stop clears m_bRunning, or a wait ends with anything
          // buffered.
          while(m_buffer.count() < m_nMaxBatch * FILL_RATIO &&
                m_bRunning) {
            try {
              wait(PAUSE_TIME);
            } catch(InterruptedException ie) {
            }
            // A partial batch therefore waits at most about one PAUSE_TIME before being sent.
            if(m_buffer.count() > 0) break; // do not wait for something that will not come.
          }
          // On stop the items stay in the buffer so externalShutdown can return them.
          if(!m_bRunning) return;

          int size = m_buffer.size();
          if(size > m_maxBufferSize) m_maxBufferSize = size;
          m_avgBufferSize = (m_avgBufferSize*AVG_WEIGHT + size)/(AVG_WEIGHT+1);

          if(m_group.getManager().isTracing()) {
            MonitorContext.get().trace(m_sId + ": BufferSize: " + size);
          }
          // Takes at most m_nMaxBatch items; any excess stays for the next pass.
          l = m_buffer.flip(m_nMaxBatch);

          if(m_buffer.getDropped() > 0) {
            MonitorContext.get().log("Dropped: " + m_buffer.getDropped());
            sendDroppedEvent(m_buffer.getDropped());
          }

          // Counts the drop in buffer size across the flip.
          m_bytesProcessed += (size - m_buffer.size());
          m_itemsProcessed += l.size(); // cut is limited by outside param, limit can be reached by buffer.size()
        } // end of synchronized

        // Runs outside synchronized(this) so enqueue and stop are not blocked during the HTTP
        // call.
        if(!transmit(l)) {
          // Client concluded a shutdown. Can't continue.
          internalShutdown();
        }
      } catch(Exception x) {
        // Logged and swallowed so the sender thread keeps looping.
        MonitorContext.get().log("Unexpected Exception: " + x.getMessage(), x);
      }
    } // while()
  }

  /**
   * Returns true for any HTTP response, even non-200 where the chunk is discarded; false only when
   * an IOException means the destination is unreachable.
   */
  private boolean transmit(List dataItems) {
    m_lastTransmitTime = System.currentTimeMillis();
    if(m_group.getManager().isTracing()) {
      MonitorContext.get().trace(m_sId + ": Transmit request: " + dataItems.size());
    }

    int code = 0;
    synchronized(shutdownBarrier) {
      try {
        long start = System.currentTimeMillis();
        if((code = _transmit(dataItems)) != 200) {
          MonitorContext.get().log(m_sId + ": received " + code + " code. Chunk ignored.");
          sendDataLostEvent();          
        }
        if(m_group.getManager().isTracing()) {
           MonitorContext.get().trace(m_sId + ": " + dataItems.size() + " items transmitted at" + 
            start + " time:" + (System.currentTimeMillis()-start));
        }
        return true;
      } catch(IOException iox) {
        // Most likely the client is down/unreachable. Move data back for redistribution;
        m_totalRetries++;
        MonitorContext.get().log("PPMIClient " + m_sId + " is unreachable. Giving up...", iox);
        sendLostClientEvent();
        // Items go back into the buffer so externalShutdown can hand them to other clients.
        m_buffer.pushBack(dataItems);
      }
    }

    return false; // failure. Client requests shutdown.
  }

  /**
   * Builds a new PSHttp per call and returns the raw status code; I/O failures propagate to the
   * caller.
   */
  private int _transmit(List chunk) throws IOException {
    PSHttp http = m_fac.create(m_sUrl);
    http.setRequestMethod("POST");
    http.setRequestProperty("PSTimeout", String.valueOf(TRANSMISSION_TIMEOUT));
    http.setRequestProperty("Cookie", "pscolid="+m_sId);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter os = new PrintWriter( new BufferedWriter(new OutputStreamWriter( baos, "UTF-8" )));
    SOAPGen.notificationSet( os, chunk );
    // Without this flush the BufferedWriter could keep characters back and the posted body would
    // be incomplete.
    os.flush();
    http.send(baos.toByteArray());
    int code = http.getResponseCode();
    // Response body is read and discarded before disconnecting.
    http.getContent(); // drop the contents - we don't care.
    http.disconnect();
    return code;
  }

  public void start() {
    if(!m_bRunning) {
      Thread t = new Thread(this); // need to keep thread referenceable?
      t.setDaemon(true);
      // Set before the thread starts so run does not see false and exit at once.
      m_bRunning = true;
      t.start();
      if(m_group.getManager().isTracing()) {
        MonitorContext.get().trace(m_sId + ": started");
      }
    }
  }

  /**
   * Synchronized so notify can wake run from its wait.
   */
  public synchronized void stop() {
    m_bRunning = false;
    notify();
    if(m_group.getManager().isTracing()) {
      MonitorContext.get().trace(m_sId + ": stopped");
    }
  }

  public boolean isRunning() { return m_bRunning; }

  /**
   * Called on the sender thread after a failed transmit; it stops the loop, then asks the manager
   * to cancel this client by id.
   */
  private void internalShutdown() {
    if(m_group.getManager().isTracing()) {
      MonitorContext.get().trace(m_sId + ": internalShutdown. Requesting shutdown.");
    }
    m_bShutdown = true;
    stop();
    m_group.getManager().cancelPPMIClient(m_sId);        
  }

  /**
   * Blocks until any transmit holding shutdownBarrier finishes, so a chunk pushed back on failure
   * is included in the returned list.
   */
  public List externalShutdown() {
    if(m_group.getManager().isTracing()) {
      MonitorContext.get().trace(m_sId + ": externalShutdown");
    }
    m_bShutdown = true;
    stop();
    synchronized(shutdownBarrier) {
      if(m_group.getManager().isTracing()) {
        MonitorContext.get().trace(m_sId + ": returning " + m_buffer.count() + " items for redistribution");
      }
      return m_buffer.flip();
    }
  }

  /**
   * Returns silently without a reporting agent and swallows every exception so reporting cannot
   * disturb sending.
   */
  private void sendDroppedEvent(int nDropped) {
    try {
      PPMIClientManager m = m_group.getManager();
      IPSPerf perf = m.getReportingAgent();
      if(perf == null) {
        return;
      }
      IPSPerfEvent ev = perf.newEvent(1,
                                      801,
                                      3);

      IPSPerfParams p = ev.newParams();
      p.setCounter(0, nDropped);
      p.setGauge(1, m_buffer.size());
      p.setString(6, m_sUrl);
      ev.send(p, null);
    } catch(Exception e) {
    }
  }

  /**
   * Same pattern as sendDroppedEvent, carrying only the URL.
   */
  private void sendLostClientEvent() {
    try {
      PPMIClientManager m = m_group.getManager();
      IPSPerf perf = m.getReportingAgent();
      if(perf == null) {
        return;
      }
      IPSPerfEvent ev = perf.newEvent(1,
                                      802,
                                      3);

      IPSPerfParams p = ev.newParams();
      p.setString(6, m_sUrl);      
      ev.send(p, null);
    } catch(Exception e) {
    }
  }

  /**
   * Raised when a chunk got a non-200 response.
   */
  private void sendDataLostEvent() {
    try {
      PPMIClientManager m = m_group.getManager();
      IPSPerf perf = m.getReportingAgent();
      if(perf == null) {
        return;
      }
      IPSPerfEvent ev = perf.newEvent(1,
                                      803,
                                      3);

      IPSPerfParams p = ev.newParams();
      p.setString(6, m_sUrl);
      ev.send(p, null);
    } catch(Exception e) {
    }
  }

  /**
   * Non-thread-safe method for routing all buffered messages.
   */
  public boolean route() {
    // Sends everything on the caller's thread through transmit, so a failure also pushes the items
    // back and returns false.
    List l = m_buffer.flip();
    return transmit(l);

  }

  /**
   * A non-200 code still returns true here; on an IOException the flipped items are pushed back
   * and false is returned.
   */
  public boolean routeNow() {
    // Calls _transmit directly: no shutdownBarrier, events or statistics, and the status code is
    // ignored.
    List l = m_buffer.flip();
    try {
      _transmit(l);
      return true;
    } catch(IOException iox) {
      m_buffer.pushBack(l);
      return false;
    }
  }

  // Statistics support...

  public int getCurrentBufferCount() { return m_buffer.count(); }
  public int getCurrentBufferSize() { return m_buffer.size(); }
  /**
   * Reports the Buffer's own maximum, unlike getPastMaxBufferSize, which is the largest size run
   * saw before a flip.
   */
  public int getMaxBufferSize() { return m_buffer.getMaxSize(); }
  public long getBytesProcessed() { return m_bytesProcessed; }
  public long getItemsProcessed() { return m_itemsProcessed; }
  public int getTotalRetries() { return m_totalRetries; }
  public long getPastMaxBufferSize() { return m_maxBufferSize; }
  public long getPastAvgBufferSize() { return m_avgBufferSize; }
  public long getLastTransmitTime() { return m_lastTransmitTime; }
}
