package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.common.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A group of sessions (clients) that receive flow of messages.
 * The purpose of this class is to allow Carping where each
 * message goes to a unique session within a group.
 */
public class PPMIClientGroup {
  
  private ArrayList m_clients;
  private PPMIClientManager m_manager;
  private String m_sGroupName;

  public PPMIClientGroup(PPMIClientManager manager, String sGroupName) {
    m_clients = new ArrayList();
    m_manager = manager;
    m_sGroupName = sGroupName;
    MonitorContext.get().log("New Group: " + m_sGroupName + " in site " + m_manager.getSite());
  }
  
  public void enqueue(List items) {
    if(m_manager.isTracing())
      MonitorContext.get().trace("Group " + m_sGroupName + ": Enqueueing " + items.size());
    ArrayList client_cpy = null;
    synchronized(this) {
      if(m_clients.isEmpty()) {
        return;
      } else if(m_clients.size() == 1) {
        ((PPMIClient)m_clients.get(0)).enqueue(items);
        return;
      } else {
// could sort within a lock, but that slows down the client removal/manipulation
        client_cpy = (ArrayList) m_clients.clone();
      }
    }
    
// cram data items one by one. Naive approach, but simple.
    for(Iterator i = items.iterator(); i.hasNext();) {
      enqueue((IData)i.next(), client_cpy);
    }
  }
  
  private void enqueue(IData item, ArrayList clients) {
    PPMIClient target = null;
    int max = Integer.MIN_VALUE;
    int itemHash = item.carpKey().hashCode();

    for(int i=0; i<clients.size(); i++) {
      PPMIClient c = (PPMIClient) clients.get(i);
      // Each item goes to the client with the highest XOR of item key hash and URL hash. The same
      // key always picks the same client while the set of clients is unchanged. Ties go to the
      // earliest client in the list.
      int v = (itemHash^c.carpHash());
      if(v > max) {
        max = v;
        target = c;
      }
    }
    target.enqueue(item);
  }
  
  public synchronized PPMIClient find(String id) {
    for(Iterator i = m_clients.iterator(); i.hasNext();) {
      PPMIClient c = (PPMIClient)i.next();
      if(c.getID().equals(id)) return c;
    }
    return null;
  }
  
  public synchronized void removeClient(PPMIClient client) {
    if(m_manager.isTracing())
      MonitorContext.get().trace("Group " + m_sGroupName + ": removing " + client.getID());

    m_clients.remove(client);
    m_manager.removeSession(client.getID());
    // The removed client's leftover items are routed again across the remaining clients. If none
    // remain, the enqueue returns early and the items are dropped before the group itself is
    // removed.
    this.enqueue(client.externalShutdown());
    if(m_clients.isEmpty()) {
      m_manager.removeGroup(m_sGroupName);
    }
  }

  public synchronized void addClient(PPMIClient client) {
    if(m_manager.isTracing()) 
      MonitorContext.get().trace("Group " + m_sGroupName + ": adding " + client.getID());
    // Check for url redundancy: an existing client on the same url is replaced.
 
    PPMIClient c;
    for(Iterator i = m_clients.iterator(); i.hasNext();) {
      c = (PPMIClient) i.next();
      // Clients are matched by URL, not ID: a new client on an existing URL takes over the old
      // one's buffered items, and at most one match is replaced.
      if(c.getUrl().equals(client.getUrl())) {
        if(m_manager.isTracing()) {
          MonitorContext.get().trace("Group " + m_sGroupName + ": url found in " + c.getID() + " removing");
        }
        i.remove(); // remove old one.
        client.enqueue(c.externalShutdown()); // don't lose messages that just came along.
        m_manager.removeSession(c.getID()); // remove any session information too.
        break; // found the match
      } // match by url
    }
    m_clients.add(client);
  }

  public Iterator ppmiClientIterator() {
    // The iterator runs over a copy so callers can walk it while clients are added or removed; the
    // clone itself is taken under the group lock.
    List clone;
    synchronized(this) {
      clone = (List) m_clients.clone();
    }
    return clone.iterator();
  }

  public String getName() { return m_sGroupName; }
  public PPMIClientManager getManager() { return m_manager; }

}
