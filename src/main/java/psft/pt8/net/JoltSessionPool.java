/*
 * Pools Jolt client sessions and hands them out for a failover string that lists application
 * server domains, each with an optional weight and an optional braced list of backup domains.
 * getJoltSession first tries to reuse an idle session from availablePoolList whose domain appears
 * in the string and whose timeouts match, and checks that it is alive. Otherwise it opens a new
 * session through createConnection, which walks a cached round-robin sequence built by
 * divideFailoverString. Callers hand sessions back with finishedJoltSession, which returns them to
 * the idle list (capped at 25), or drop them with removeJoltSession; after every thousand or so
 * pooled requests, cleanPool drops entries idle longer than ten minutes. A session opened on a
 * backup domain is moved back to its primary once a five-minute expiry passes and the primary
 * answers.
 */
package psft.pt8.net;

import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.SessionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

public class JoltSessionPool {

	/**
	 * Must match the whole failover string; divideFailoverString then reads group 2 as a primary
	 * address, group 5 as the digits after '#' used as its weight, and group 6 as its braced
	 * failover list, so changing the grouping here changes what those indices pick up.
	 */
	static final String PRIMARY_REG_EX = 
		"(((//)?[\\[?\\w[.:]+\\-]+\\]?:[0-9]+)(#([0-9]+))?((\\{)(((//)?([\\[?\\w[.:]+\\-]+\\]?:[0-9]+)(#([0-9]+))?)[,;]?)+(\\}))?,??)+";
	
	/**
	 * Applied to one braced list taken from group 6 of the primary match; group 3 is a failover
	 * address and group 7 the digits after '#' used as its weight.
	 */
	static final String FAILOVER_REG_EX = 
		"((\\{)?((//)?([\\[?\\w[.:]+\\-]+\\]?:[0-9]+)(#([0-9]+))?)[,;]??(\\})?)+";
	
	/**
	 * Five minutes in milliseconds: how far a backup session's expiry is pushed each time its
	 * primary is still unreachable.
	 */
	static final int BACKUP_TIMEOUT = 300000; 
	
	// idle time (10 mins) after which a session is no longer reused
	static final int REQUEST_TIMEOUT = 600000; 
	
	static final boolean DEBUG = false;
	
	static final boolean DEBUG_ERROR = true;

	/**
	 * Prefix for generated session oprIds, joined to poolId as JPOOL_n.
	 */
	static final String JPOOL = "JPOOL";
	
	/**
	 * Static, so every pool instance draws from the same counter; it is also advanced once per
	 * constructed pool, so generated ids are not contiguous.
	 */
	static int poolId = 0;
	
	/**
	 * Sessions handed out by the pooled path, keyed by the wrapper's toString(); entries leave
	 * through finishedJoltSession, removeJoltSession or cleanPool.
	 */
	protected Map usedPoolMap;
	
	/**
	 * Idle sessions ready for reuse, oldest first: finishedJoltSession appends at the end and
	 * evicts from index 0, and getJoltSession scans from the front. Iteration must hold the list's
	 * own lock, because the synchronizedList wrapper only locks single calls.
	 */
	protected List availablePoolList;
	
	/**
	 * Counts successful pooled hand-outs since the last purge; reset to 0 once it passes
	 * PURGE_REQUEST_COUNT.
	 */
	protected int requestCount;
		
	// maximum number of idle Jolt sessions kept in the available pool list
	static final int AVAILABLE_THRESHOLD = 25; 

	// number of requests between connection cleanups
	static final int PURGE_REQUEST_COUNT = 1000;
	
	private static final int POOL_SLEEP_CYCLES = 1000;
	
	/**
	 * Caches one FSServerList per exact failover string; guarded by synchronizing on the map
	 * itself in createConnection.
	 */
	private HashMap fsMap = null;
	
	private static Logger logger = Logger.getLogger();
	
	/**
	 * Creates empty used and idle collections and an empty failover cache; nothing connects until
	 * the first getJoltSession call.
	 */
	public JoltSessionPool() {
		
		super();
		
		/*
		 * Use 'Collections.synchronizedMap' and 'Collections.synchronizedList' to provide 
		 * a Map and List impl with synchronized methods
		 * */
		usedPoolMap = Collections.synchronizedMap(new HashMap()); // JoltSessionWrapper string -> JoltSessionWrapper
		availablePoolList = Collections.synchronizedList(new LinkedList());
		requestCount = 0;
		// Advances the shared static counter, so later generated oprIds skip this value.
		poolId++;
		
		fsMap = new HashMap(); // Failover String->FSServerList
	}
	
	/**
	 * Returns a connected session for failoverString. With dynamicPooling false it opens a fresh
	 * connection under the caller's oprId and does not record it; with pooling on it loops until
	 * it has a usable session, then records it in usedPoolMap. Returns null when createConnection
	 * finds no domain, and passes on the SessionException that createConnection throws when the
	 * last domain fails.
	 */
	public JoltSessionWrapper getJoltSession (boolean dynamicPooling, String oprId, String clientName, String failoverString, 
										int idleTimeout, int sendTimeout, int receiveTimeout) 
										throws SessionException {
		
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSessionPool: Entering getJoltSession", 512);
		}
		if (Logger.isLoggable(PSLevel.FINER)) {			
			logger.finer("JoltSessionPool: Getting JoltSession for failoverString : "	+ failoverString, 512);
		}
		JoltSessionWrapper jsw = null;
		
		if (dynamicPooling) {
			
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("JoltSessionPool: Pooling is enabled", 512);
			}			

			// The check runs before the hand-out and requestCount counts successes, so the purge
			// fires on the call after the 1001st success.
			if (requestCount > PURGE_REQUEST_COUNT) {
				
				// Purge stale connections from the pool
				if (Logger.isLoggable(PSLevel.FINER)) {
					logger.finer("JoltSessionPool: Request count threshhold " + PURGE_REQUEST_COUNT + 
								 " reached. Purging sessions from the pool", 512);
				}		
				requestCount = 0;
				cleanPool();
			}

			boolean connectionSucceeded = false;
			// Each pass either picks an idle session or creates one. A dead idle session has
			// already been taken out of the list, so the next pass looks only at the remaining
			// ones. Leaving through continue with connectionSucceeded true ends the loop.
			while(!connectionSucceeded) {
				
				if (Logger.isLoggable(PSLevel.FINER)) {
					logger.finer("JoltSessionPool: Used pool size : " + usedPoolMap.size() + 
								" Available pool size : " + availablePoolList.size(), 512);
				}
				
				// Get a Jolt Session from the pool if possible
				jsw = null;
				int index = 0;
				// Iteration must hold the list's lock, and the matching entry is removed inside
				// the same block so no other thread can pick it up.
				synchronized (availablePoolList) {
					Iterator iter = availablePoolList.iterator();
					while (iter.hasNext()) {
						
						jsw = (JoltSessionWrapper)iter.next();
						// The match below uses substring(2) to drop the leading '//' that
						// divideFailoverString adds to every address, then searches for host:port
						// anywhere in failoverString. Timeouts must match exactly because they
						// were fixed when the session was opened.
						TuxServerDomain appSvrDomain = jsw.getAppServerDomain();
						String appSvrDomainName = appSvrDomain.getServer();
						
						if (Logger.isLoggable(PSLevel.FINER)) {
							logger.finer("JoltSessionPool: JoltSession (" + jsw.oprId + ") at Index : " + index  +
										" has Domain : " + appSvrDomainName + 
										", idleTimeout : " + jsw.idleTimeout +
										", sendTimeout : " + jsw.sendTimeout +
										", receiveTimeout : " + jsw.receiveTimeout,
										512);
						}

						/* Check if a JoltSession is available in the pool which is connected
						 * to the domain server specified in the failover string */
						if ((failoverString.indexOf(appSvrDomainName.substring(2)) >= 0) &&
							(idleTimeout   == jsw.idleTimeout) && 
						    (sendTimeout   == jsw.sendTimeout) &&
							(receiveTimeout == jsw.receiveTimeout)) {
							
							if (Logger.isLoggable(PSLevel.FINER)) {
								logger.finer("JoltSessionPool: Matching idle JoltSession (" + jsw.oprId +
											") found in domain " + appSvrDomainName, 512);
							}
							// Removing through the iterator keeps the list consistent while
							// iterating; from here the session belongs to this call.
							iter.remove();
							break;
						}
						
						// Resets jsw so that a scan ending with no match leaves it null.
						jsw = null;
						index++;
					}
				}

				// Nothing reusable, so a new session is opened. A fresh session skips the liveness
				// and backup checks below, because continue re-tests the loop condition, which is
				// now false.
				if (jsw == null) { 

					// Create a new JoltSession and connect to an available domain
					try {				

						// poolId is post-incremented: a value of 7 gives JPOOL_7 and leaves 8.
						String poolIdString = JPOOL + "_" + poolId++;
						
						if (Logger.isLoggable(PSLevel.FINER)) {
							logger.finer("JoltSessionPool: No Matching idle JoltSession Found. Created a new " +
										"JoltSession with OprId : " + poolIdString, 512);
						}
						
						jsw = createConnection(poolIdString, clientName, failoverString, 
												idleTimeout, sendTimeout, receiveTimeout);
						
						if (jsw != null) {
							
							connectionSucceeded = true;
	
						} else {
														
							if (Logger.isLoggable(PSLevel.FINER)) {
								logger.finer("**** Unable to get a JoltConnection for oprId : " +
											poolIdString, 512);
							}
							// No domain could be reached; returns null without counting the
							// request or recording it as used.
							return jsw;
						}
						
					} catch (SessionException  ssnex) {
						
						// Propagate the failure reported by createConnection
						throw ssnex;
					}
					continue;
				}
				
				TuxServerDomain appSvrDomain = jsw.getAppServerDomain();
				String appSvrDomainName = appSvrDomain.getServer();
				String jwOprId= jsw.getOprId();
				
				// Liveness decides between the reuse branch below and the replacement handling
				// after it.
				if (jsw.isAlive()) {
					
					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("JoltSessionPool: JoltSession (" + jwOprId + ") in domain " + 
										appSvrDomainName + " is Alive", 512);
					}

					// A session on a backup domain is kept only until its expiry; after that, each
					// reuse tries to move back to the primary.
					if (appSvrDomain.isBackupAppServerDomain()) {
						
						if (Logger.isLoggable(PSLevel.FINER)) {
							logger.finer("JoltSessionPool: JoltSession (" + jwOprId + ") in domain "
										+ appSvrDomainName + " is a backup domain", 512);
						}

						long sessExpiryTime = jsw.getExpiryTime();
						long curTime = System.currentTimeMillis();

						// Example: with expiry at 1,000,000 ms and the time now 1,000,500 ms, the
						// primary is tried.
						if (curTime > sessExpiryTime) {
							
							if (Logger.isLoggable(PSLevel.FINER)) {
								logger.finer("JoltSessionPool: JoltSession (" + jwOprId + ") in domain "
											+ appSvrDomainName + " reached its expiry timeout of 5 mins", 
											512);
							}
							
							// The primary link was set when this backup domain was built, either
							// in divideFailoverString or where a replacement session was
							// relabelled.
							TuxServerDomain primaryDomain = appSvrDomain.getPrimaryAppServerDomain();
							String currentServerEntry = primaryDomain.getServer();
							
							if (Logger.isLoggable(PSLevel.FINER)) {							
								logger.finer("JoltSessionPool: Checking if primary domain "	+ 
											currentServerEntry + " is available", 512);
							}
							// The attributes carry the caller's three timeouts, so the new primary
							// session has the same settings as the one it replaces.
							JoltSessionAttributes jsa = new JoltSessionAttributes();
							jsa.setString("APPADDRESS", currentServerEntry);
							jsa.setInt   ("IDLETIMEOUT", idleTimeout);
							jsa.setInt   ("SENDTIMEOUT", sendTimeout);
							jsa.setInt   ("RECVTIMEOUT", receiveTimeout);
							
							JoltSessionWrapper jSessionWrap = null;
							
							try {
								
								//Create a new session to the primary domain
								String poolIdString = JPOOL + "_" + poolId++;
								// If this constructor throws, jsw stays the backup session and the
								// catch below keeps using it.
								jSessionWrap = new JoltSessionWrapper(jsa, primaryDomain, poolIdString, 
																		clientName, idleTimeout, sendTimeout, receiveTimeout);
								if (Logger.isLoggable(PSLevel.FINER)) {
									logger.finer("JoltSessionPool: JoltSession (" + poolIdString
												+ ") , primary domain " + currentServerEntry	+ " , backup " +
												"JoltSession (" + jwOprId+ ") in domain " + appSvrDomainName,
												512);							
								}
								// The backup session is ended only after the primary one exists;
								// an error while ending it is ignored because the caller now gets
								// the primary session.
								try {
									// End the backup session
									jsw.endSession();
								} catch (SessionException se) {
									// do nothing								
								}
								jsw = jSessionWrap;
								
							} catch (SessionException ssex) {
								
								if (Logger.isLoggable(PSLevel.FINE)) {
									logger.fine(ssex.getMessage(), 512);
								}
								if (Logger.isLoggable(PSLevel.FINE)) {
									logger.fine("JoltSessionPool: Primary domain " + currentServerEntry +
												" is unavailable, sending request to backup domain " +
												appSvrDomainName, 512);
								}
								
								/* Extend expiry time, as primary is still unavailable and use this backup connection */
								sessExpiryTime = sessExpiryTime + BACKUP_TIMEOUT;
								// The extension is added to the old expiry, not to the current
								// time. With expiry 1,000,000 and BACKUP_TIMEOUT 300,000 the new
								// expiry is 1,300,000 even if now is later, so the primary is
								// tried again on the next reuse.
								jsw.setExpiryTime(sessExpiryTime);
							}
							
						} else {
							if (Logger.isLoggable(PSLevel.FINER)) {
								logger.finer("JoltSessionPool: Backup JoltSession (" +
											jwOprId + ") in domain " + appSvrDomainName + 
											" will expire in " + (sessExpiryTime-curTime)/60000 +" mins", 512);
							}
						}
					}

					/* JoltSession is still alive, so after removing it from the pool, will have to finally
					 * add it to the used pool map */
					
					connectionSucceeded= true;
					// Ends the loop; the reused session is recorded in usedPoolMap below.
					continue;
				}
				
				if (Logger.isLoggable(PSLevel.FINER)) {						
					logger.finer("JoltSessionPool: JoltSession (" + jwOprId + ") in domain "
								+ appSvrDomainName + " is Dead", 512);
				}
				
				// The dead session's idle time since its last hand-out decides whether a
				// replacement tied to its domain is sought.
				long curTime = System.currentTimeMillis();
				long requestTime = jsw.getLastRequestTime();
				
				long timeDiff = curTime - requestTime;
				
				if (appSvrDomain.hasFailoverDomains()) {
						
					if (Logger.isLoggable(PSLevel.FINER)) {													
						logger.finer("JoltSessionPool: JoltSession (" + jwOprId + ") in domain "
									+ appSvrDomainName + " has backup domains", 512);
					}
					// Only a session used within the last ten minutes is replaced through its own
					// domain's failover list; an older one is dropped and the loop scans again.
					if (timeDiff < REQUEST_TIMEOUT) {

						if (Logger.isLoggable(PSLevel.FINER)) {															
							logger.finer("JoltSessionPool: JoltSession (" + jwOprId +
										") in domain " + appSvrDomainName + " is idle for less than "
										+ timeDiff/60000 + " mins, getting a backup domain to take over", 
										512);
						}

						String poolIdString = JPOOL + "_" + poolId++;
						// Asks the dead session's domain for a session on one of its failover
						// domains.
						JoltSessionWrapper jSessionWrap = appSvrDomain.getFailoverJoltSession(poolIdString,
																							clientName, idleTimeout,
																							sendTimeout, receiveTimeout);
						if (jSessionWrap != null) {

							String jswName = jSessionWrap.getAppServerDomain().getServer();
							
							if (Logger.isLoggable(PSLevel.FINER)) {							
								logger.finer("JoltSessionPool: JoltSession (" + poolIdString + ") is taken over by backup domain "
										+ jswName, 512);
							}
							jsw = jSessionWrap;
							connectionSucceeded = true;
							continue;
							
						} else {
							
							if (Logger.isLoggable(PSLevel.FINER)) {													
								logger.finer("JoltSessionPool: JoltSession (" + jwOprId + ") in domain "
											+ appSvrDomainName + " is unable to taken over by backup domains", 512);
							}
							// The dead session is already out of the idle list, so the next pass
							// looks for another idle match or creates a session.
							continue;
						}

					} else {
						if (Logger.isLoggable(PSLevel.FINER)) {							
							logger.finer("JoltSessionPool: JoltSession (" + jwOprId + ") in domain "
										+ appSvrDomainName + " has been idle for more than 10 mins", 512);
						}
					}
				} else {
					if (Logger.isLoggable(PSLevel.FINER)) {					
						logger.finer("JoltSessionPool: JoltSession (" + jwOprId + ") in domain "
									+ appSvrDomainName + " do not have backup domains", 
									512);
					}
					
					// A recently used session without failover domains is replaced: a backup goes
					// back to its primary, and otherwise a new connection is made and labelled as
					// a backup of the dead session's domain.
					if (timeDiff < REQUEST_TIMEOUT) {

						if (appSvrDomain.isBackupAppServerDomain()) {	
							if (Logger.isLoggable(PSLevel.FINER)) {																
								logger.finer("JoltSessionPool: JoltSession (" + jwOprId +
											") in domain " + appSvrDomainName + " is idle for less than "
											+ timeDiff/60000 + " mins" + ", Trying the primary domain to take over",					
											512);
							}
							TuxServerDomain primaryDomain = appSvrDomain.getPrimaryAppServerDomain();
							
							String currentServerEntry = primaryDomain.getServer();
							if (Logger.isLoggable(PSLevel.FINER)) {
								logger.finer("JoltSessionPool: Checking if primary domain "	+
											currentServerEntry + " is available", 512);
							}
							JoltSessionAttributes jsa = new JoltSessionAttributes();
							jsa.setString("APPADDRESS", currentServerEntry);
							jsa.setInt   ("IDLETIMEOUT", idleTimeout);
							jsa.setInt   ("SENDTIMEOUT", sendTimeout);
							jsa.setInt   ("RECVTIMEOUT", receiveTimeout);
							
							JoltSessionWrapper jSessionWrap = null;
							
							try {
								
								//Create a new session to the primary domain
								String poolIdString = JPOOL + "_" + poolId++;
								// On success the dead backup session is simply dropped; it is not
								// ended.
								jSessionWrap = new JoltSessionWrapper(jsa, primaryDomain, poolIdString, 
																		clientName, idleTimeout, sendTimeout, receiveTimeout);
								if (Logger.isLoggable(PSLevel.FINER)) {								
									logger.finer("JoltSessionPool: New JoltSession (" + poolIdString 
												+ ") created in primary domain " + currentServerEntry +
												" for backup JoltSession (" + jwOprId +	") in domain " 
												+ appSvrDomainName, 512);
								}
								jsw = jSessionWrap;
								connectionSucceeded = true;
								continue;
								
							} catch (SessionException ssex) {
								// A failure here gives up on this backup entirely; the next pass
								// scans or creates anew and does not reach the createConnection
								// step below.
								if (Logger.isLoggable(PSLevel.FINE)) {								
									logger.fine("JoltSessionPool: Primary domain " + currentServerEntry +
												" is unavailable, removing the backup from the pool", 
												512);
								}
								
								/* Drop the dead backup connection and proceed to acquire another connection */
								continue;
							}					
						}
						
						if (Logger.isLoggable(PSLevel.FINER)) {
							logger.finer("JoltSessionPool: JoltSession (" + jwOprId +
										") in domain " + appSvrDomainName + " is idle for less than "
										+ timeDiff/60000 + " mins" + ", getting a backup domain to take over",  
										512);
						}
						
						try {
							String poolIdString = JPOOL + "_" + poolId++;
							// Goes through the normal round robin for the whole failover string,
							// so the result may land on any listed domain.
							JoltSessionWrapper jSessionWrap = createConnection(poolIdString, clientName,
																				failoverString, idleTimeout,
																				sendTimeout, receiveTimeout);
							
							if (jSessionWrap == null) {
								if (Logger.isLoggable(PSLevel.FINER)) {								
									logger.finer("Unable to get a backup domain for JoltSession (" + jwOprId 
												+ ") in domain " + appSvrDomainName, 512);
								}								
								continue;
							}
							
							TuxServerDomain oldSvrDomain = jSessionWrap.getAppServerDomain();
							String jswName = oldSvrDomain.getServer();

							if (Logger.isLoggable(PSLevel.FINER)) {							
								logger.finer("JoltSessionPool: JoltSession (" + poolIdString
											+ ") in domain " + jswName 
											+ " is taking over as backup for JoltSession (" + jwOprId + ")"
											+ " in domain " + appSvrDomainName, 512);
							}								

							/*
							 * Mark the new session's domain as a backup of the dead session's domain
							 */
							TuxServerDomain newSvrDomain = new TuxServerDomain(jswName, oldSvrDomain.getWeight());
							newSvrDomain.setBackupAppServerDomain(true);
							newSvrDomain.setPrimaryAppServerDomain(appSvrDomain);
							jSessionWrap.setAppServerDomain(newSvrDomain);
							jsw = jSessionWrap;
							
							connectionSucceeded = true;
							continue;

						} catch (SessionException ssnex) {
							
							if (Logger.isLoggable(PSLevel.FINE)) {							
								logger.fine("Unable to get a backup domain for JoltSession ("
											+ jwOprId + ") in domain " + appSvrDomainName, 512);
							}
							// createConnection throws when the last domain fails; here that only
							// restarts the loop.
							continue;
						}
					} else {
						// Falls through to the end of the loop body with connectionSucceeded still
						// false, which drops the stale session and scans again.
						if (Logger.isLoggable(PSLevel.FINER)) {							
							logger.finer("JoltSessionPool: JoltSession (" + jwOprId + ") in domain "
									+ appSvrDomainName + " has been idle for more than 10 mins", 512);
						}
					}
				}
			}
			// Reached only when a session was obtained, since the null case returned earlier.
			requestCount++;
				
			// Keyed by toString(), so finishedJoltSession and removeJoltSession find the entry
			// only for a wrapper whose toString() matches.
			usedPoolMap.put(jsw.toString(), jsw);

			// The hand-out time stamped here feeds the ten-minute checks in this method and in
			// cleanPool.
			jsw.setLastRequestTime(System.currentTimeMillis());

			String jswName = jsw.getAppServerDomain().getServer();					
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("JoltSessionPool: Adding JoltSession ("
					+ jsw.oprId + ") in domain " + jswName 	+ 
					", Used size : " + usedPoolMap.size() + 
					", Available size : " + availablePoolList.size(), 512);							
			}

		} else {
			
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("JoltSessionPool: Pooling is disabled.", 512);
			}
			if (Logger.isLoggable(PSLevel.FINER)) {			
				logger.finer("Creating a new connection for failoverString : " +
							failoverString, 512);
			}			
			// Unpooled sessions use the caller's oprId instead of a generated JPOOL id.
			jsw = createConnection(oprId, clientName, failoverString, idleTimeout, sendTimeout, receiveTimeout);
		}
		
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSessionPool: Leaving getJoltSession", 512);
		}
		return jsw;
	}
	
	/**
	 * Returns a session to the idle list. Anything that is not a JoltSessionWrapper, including
	 * null, is ignored.
	 */
	public void finishedJoltSession (JoltSession sess) {
		
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSessionPool: Entering finishedJoltSession", 512);
		}
		if(sess != null && sess instanceof JoltSessionWrapper) {
			
			JoltSessionWrapper jsw = (JoltSessionWrapper)sess;

			// Remove JoltSession Wrapper from the used pool map
			usedPoolMap.remove(jsw.toString());
			
			/* Add Jolt session to the end of the available pool list; if the pool was already
			 * at the threshold, take the oldest one out to be ended */
			JoltSessionWrapper endJsw = null;
			synchronized (availablePoolList) {

				// The size is read before the add, so eviction runs when the list already held 25:
				// it grows to 26, and the oldest entry at index 0 goes out, keeping the list at
				// 25.
				int size = availablePoolList.size();					
				availablePoolList.add(jsw);

				if (size == AVAILABLE_THRESHOLD) {
					endJsw = (JoltSessionWrapper)availablePoolList.remove(0);
				}
			}
			// The evicted session is ended after the lock is released, so other threads can use
			// the list meanwhile; errors from ending it are ignored.
			if (endJsw != null) {
				try {
					endJsw.endSession();
				} catch (SessionException se) {
					// do nothing
				}
			}
		}
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSessionPool: Leaving finishedJoltSession", 512);
		}
	}
	
	/**
	 * Forgets a handed-out session without returning it to the idle list; the session itself is
	 * not ended here.
	 */
	public void removeJoltSession (JoltSession sess) {
		
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSessionPool: Entering removeJoltSession", 512);
		}
		if(sess != null && sess instanceof JoltSessionWrapper) {
			
			JoltSessionWrapper jsw = (JoltSessionWrapper)sess;
			// Remove JoltSession Wrapper from the used pool map
			usedPoolMap.remove(jsw.toString());
		}
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSessionPool: Leaving removeJoltSession", 512);
		}
	}
	
	/**
	 * Finalizes every live wrapper still held in either collection, holding each collection's lock
	 * while iterating it.
	 */
	@Override
	public void finalize() throws Throwable {

		// Finalize all Jolt Session Wrappers which are in the used pool map
		synchronized (usedPoolMap) {
			
			Collection jswList = usedPoolMap.values();			
			Iterator jswIter = jswList.iterator();

			while (jswIter.hasNext()) {
				JoltSessionWrapper jsw = (JoltSessionWrapper)jswIter.next();
				if (jsw.isAlive()) {
					jsw.finalize();
				}
			}
		}

		// Finalize all Jolt Session Wrappers which are in the available pool list
		synchronized (availablePoolList) {
		
			Iterator jswIter = availablePoolList.iterator();
			while (jswIter.hasNext()) {
				
				JoltSessionWrapper jsw = (JoltSessionWrapper)jswIter.next();
				if (jsw.isAlive()) {
					jsw.finalize();
				}
			}
		}
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSession pool finalized", 512);
		}
	}


	/* This method is responsible for creating a connection
	 * to a particular domain which could be a primary or a backup domain.
	*/
	protected JoltSessionWrapper createConnection(String oprId, String clientName,
												String failoverString, int idleTimeout,
												int sendTimeout, int receiveTimeout) throws SessionException {
		
		// Tries domains in round-robin order from the cached sequence for failoverString. Each
		// domain gets one retry on errno 100 and then its own failover domains. The method throws
		// the last error when the attempt count reaches the sequence size, and can return null
		// when skipped entries use up the count. A session that ends up on a different index than
		// the starting one is relabelled as a backup of the starting domain.
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSessionPool: createConnection() Entering", 512);
		}				
		JoltSessionWrapper jSessionWrap = null;
		FSServerList fsServerList = null;
		List appServerList = null;
		// fsMap is a plain HashMap guarded by its own lock. It keeps one FSServerList per failover string, so
		// round-robin progress carries over from one call to the next.
		synchronized (fsMap) {
		// Lookup uses the exact string, so two spellings of the same domains get separate caches
		// and separate round-robin positions. Parsing happens inside the lock; an invalid string
		// throws before put, so nothing is cached for it.
		Object siteServerObj = fsMap.get(failoverString);
		
		// Check whether an exact entry for the failover string exists in the map
		if (siteServerObj == null) {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("JoltSessionPool: Caching failover string " +
							failoverString, 512);
			}
			fsServerList = new FSServerList(failoverString);
			fsMap.put(failoverString , fsServerList);
		} else {
			fsServerList = (FSServerList)siteServerObj;
		}
		}
		
		// The sequence list is shared by all callers with this failover string and is only read
		// here.
		appServerList = fsServerList.getServerList();
		// Takes the current position and advances the shared cursor, so concurrent callers start
		// on different domains. Example: with a sequence of 3 and nextIndex 2, this returns 2 and
		// leaves 0.
		int nextServerIndex = fsServerList.getNextServerIndex();
		// Remembers the starting index so that a success elsewhere can be tied back to it as
		// primary.
		int lastFailedIndex = nextServerIndex;
		
		if (Logger.isLoggable(PSLevel.FINER)) {			
			logger.finer("JoltSessionPool: Starting Index : " + nextServerIndex, 512);
		}
		
		// Choose the domain server with the first index
		int count = 1;
		int totalSize = appServerList.size();
		
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSessionPool: Total domain list size : " + totalSize, 512);
		}
		
		// Server strings already found down during this call. A weighted domain appears several
		// times in the sequence, so its repeats are skipped without another connect attempt.
		Set unavailableServerList = new HashSet();
		// Indices already tried, used to step past an index that the shared cursor hands out
		// again.
		Set searchedIndexList = new HashSet();
		boolean connectionSucceeded = false;
		
		while ((count <= totalSize) && (!connectionSucceeded)) {
			
			TuxServerDomain nextDomain = (TuxServerDomain)appServerList.get(nextServerIndex);
			String currentServerEntry = nextDomain.getServer();

			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("JoltSessionPool: Trying domain " 
						+ currentServerEntry + " at Index : " + nextServerIndex 
							+ " oprId " + oprId, 512);
			}
			
			// Skips a repeat of a failed domain by taking the next index; if that index was
			// already tried, moves one further by hand. Only one skip happens per pass, so the
			// entry chosen here is attempted even if its server was also marked unavailable.
			if (unavailableServerList.contains(currentServerEntry)) {
				
				if (Logger.isLoggable(PSLevel.FINER)) {				
					logger.finer("JoltSessionPool: Domain " + currentServerEntry +
								" at Index : " + nextServerIndex + 
								" is already marked unavailable for oprId " + oprId, 
								512);
				}

				//Get nextServerIndex, and increment it
				nextServerIndex = fsServerList.getNextServerIndex();	

				if (Logger.isLoggable(PSLevel.FINER)) {				
					logger.finer("Trying index : " + nextServerIndex +
						" for oprId : " + oprId, 512);
				}				

				/* Check if this index has already been searched and marked unavailable */
				if (searchedIndexList.contains(new Integer(nextServerIndex))) {

					if (Logger.isLoggable(PSLevel.FINER)) {					
						logger.finer("Domain at index " + nextServerIndex +
						" already tried for oprId " + oprId, 512);
					}					

					/* Move on to the following index */
					nextServerIndex++;
					// Wraps around the sequence: index 2 of 3 becomes 3 and then 0.
					nextServerIndex = Math.abs(nextServerIndex % (appServerList.size()));

				} else {
					// count grows only when the new index is unseen, so a manual step past a tried
					// index does not use up an attempt.
					count++;
				}
				
				nextDomain = (TuxServerDomain)appServerList.get(nextServerIndex);
				currentServerEntry = nextDomain.getServer();
				if (Logger.isLoggable(PSLevel.FINER)) {				
					logger.finer("JoltSessionPool: Trying domain " + currentServerEntry + 
								" at Index : " + nextServerIndex + " oprId " + oprId, 
							512);
				}				
			}
			
			// The session attributes take the server string and the caller's three timeouts
			// unchanged.
			JoltSessionAttributes jsa = new JoltSessionAttributes();
			jsa.setString("APPADDRESS", currentServerEntry);
			jsa.setInt   ("IDLETIMEOUT", idleTimeout);
			jsa.setInt   ("SENDTIMEOUT", sendTimeout);
			jsa.setInt   ("RECVTIMEOUT", receiveTimeout);
			
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("JoltSessionPool: Attempting to connect to domain " +
							currentServerEntry, 512);
			}
			
			try {	

				// A SessionException from the constructor is what marks this domain as
				// unreachable.
				jSessionWrap = new JoltSessionWrapper(jsa, nextDomain, oprId, clientName,
													  idleTimeout, sendTimeout, receiveTimeout);

				connectionSucceeded = true;

				if (Logger.isLoggable(PSLevel.FINER)) {
					logger.finer("JoltSessionPool: Connection succeeded to domain "	+
								currentServerEntry, 512);
				}				
				
			} catch (SessionException ssex) {

				/* Retry once when the session fails with error number 100 */
				if (ssex.getErrno() == 100) {
					
					// Only errno 100 gets a second attempt with the same attributes; if that
					// attempt fails too, its exception replaces the first one for logging and
					// rethrow.
					try {
						
						jSessionWrap = new JoltSessionWrapper(jsa, nextDomain, oprId, 
																clientName, idleTimeout, 
																	sendTimeout, receiveTimeout);
						connectionSucceeded = true;
						
					} catch (SessionException ssex2) {
						ssex = ssex2;
					}
				}
				if (!connectionSucceeded) {					
					if (Logger.isLoggable(PSLevel.FINE)) {					
						logger.fine("JoltSessionPool: " +
								ssex.getMessage(), 512);
					}
					if (Logger.isLoggable(PSLevel.FINER)) {					
						logger.finer("JoltSessionPool: Domain " + currentServerEntry + 
								" is unavailable, OprId : " + oprId, 512);
					}				
					// DEBUG_ERROR is a true constant, so every unreachable domain is also printed
					// to standard error.
					if (DEBUG_ERROR) {
						System.err.println
						("***** JoltSessionPool: Domain " + currentServerEntry + " is Unavailable");
					}
					
					/* Current domain is unavailable, now proceed to search among its failover domains */
					jSessionWrap = nextDomain.getFailoverJoltSession(oprId, clientName, idleTimeout,
																		sendTimeout, receiveTimeout);					
					// The domain's own failover list is tried before moving on. On success,
					// continue ends the loop and leaves nextServerIndex at this domain's index.
					if (jSessionWrap != null) {
						connectionSucceeded = true;
						continue;					
					} else if (count == totalSize) {
						// No more domain servers available to connect to
						if (Logger.isLoggable(PSLevel.FINE)) {						
							logger.fine("****JoltSessionPool: Critical Failure 1 : No available application server " +
										"domain to connect to", 512);
						}
						// Throwing on the last slot means that a fully failed sweep ends with an
						// exception, not with null.
						throw ssex;
					}
					
					/* Current domain and all of its failover domains are unavailable, 
					 * hence will have to consider the next domain */
					 
					unavailableServerList.add( currentServerEntry);
					// Records the failed domain by server string and by index before advancing the
					// shared cursor. Because other callers advance it too, the next index may jump
					// by more than one step.
					searchedIndexList.add(new Integer(nextServerIndex));
					
					//Get nextServerIndex, and increment it
					nextServerIndex = fsServerList.getNextServerIndex();					
					count++;
					continue;
				}
			}
		}
		
		if (connectionSucceeded) {
			
			// Differs from the start only when an earlier domain failed and the loop moved on; the
			// session is then marked as a backup whose primary is the starting domain.
			if( lastFailedIndex != nextServerIndex ) {
				
				TuxServerDomain failedDomain = (TuxServerDomain)appServerList.get(lastFailedIndex);
				String failedServer = failedDomain.getServer();

				TuxServerDomain oldSvrDomain = jSessionWrap.getAppServerDomain();
				String jswName = oldSvrDomain.getServer();
				TuxServerDomain newSvrDomain = new TuxServerDomain(jswName, oldSvrDomain.getWeight());
				newSvrDomain.setBackupAppServerDomain(true);					
				newSvrDomain.setPrimaryAppServerDomain( failedDomain );
				jSessionWrap.setAppServerDomain(newSvrDomain);
				
				// The next round-robin start becomes the slot after the failed starting domain,
				// overriding where the search left the cursor. Example: a start of 1 in a sequence
				// of 3 sets 2.
				lastFailedIndex++;
				lastFailedIndex = Math.abs(lastFailedIndex % (appServerList.size()));
				fsServerList.setNextServerIndex(lastFailedIndex);

				if (Logger.isLoggable(PSLevel.FINER)) {
					logger.finer("JoltSessionPool: JoltSession (" + oprId + ") in domain " + 
								jswName + " is taking over as backup for domain " + failedServer +
								" Reseting next server index : " + lastFailedIndex, 512);		
				}
			}
		} else {
			// Reached when skipped entries used up the count without a throw; the method then
			// returns null.
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("***JoltSessionPool: Critical Failure 2 : No available application server " +
								"domain to connect to, oprId " + oprId, 512);
			}				
		}
		if (Logger.isLoggable(PSLevel.FINER)) {
			logger.finer("JoltSessionPool: createConnection() Leaving", 512);
		}				
		return jSessionWrap;
	}
	
	/*
	 * Sample strings (Primary String) which may be passed to be parsed: 
	 * 1. //host1:9500 
	 * 2. //host1:9500,//host2:9500
	 * 3. //[2001:db8::1]:9003,//[2001:db8::2]:9003
	 * 4. //[2001:db8::1]:9003{//[2001:db8::2]:9003},//[2001:db8::3]:9003{//[2001:db8::4]:9003}
	 * 5. //host1:9500{host2:9500}
	 * 6. //host1:9500{host2:9500,host3:9500},host4:9500,host5:9500{host6:9500,host7:9500} 
	 * 
	 * This method returns a list of primary domains in which each domain
	 * appears as often as its weight
	 * 
	 * */

	private List divideFailoverString(String failover) {
		
		// Parses the failover string into TuxServerDomain objects, each holding its braced
		// failover domains, then interleaves them by weight into the returned sequence. A string
		// that does not match PRIMARY_REG_EX as a whole throws RuntimeException.
		List domainList = new ArrayList();	
		
		/*
		 * Looks for application server addresses within the failover string
		 * */
		Pattern	primaryPattern = Pattern.compile(PRIMARY_REG_EX);
		Matcher primaryMatcher = primaryPattern.matcher(failover);
		
		int totalPrimaryDomainWt = 0;		
		
		if(primaryMatcher.matches()) {
			
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("Primary match found.", 512);
			} 
			
			// matches() consumed the whole input, so the matcher is reset before find() walks each
			// primary entry.
			primaryMatcher.reset();
			
			while (primaryMatcher.find()) {

				String primaryDomain = primaryMatcher.group(2);
				// Addresses may be written with or without '//'. Adding it here gives every server
				// string the same form, which getJoltSession relies on when it strips two
				// characters.
				if (!primaryDomain.startsWith("//")) {
					primaryDomain = "//" + primaryDomain;
				}
				
				if (Logger.isLoggable(PSLevel.FINER)) {				
					logger.finer("Primary Domain :" + primaryDomain, 512);
				}
				
				int primaryDomainWt = 1;
				String primaryDomainWtStr = primaryMatcher.group(5);
				
				if (primaryDomainWtStr != null) {
					primaryDomainWt = Integer.parseInt(primaryDomainWtStr);
					// A weight above 10 is capped, so #25 counts as 10; a missing weight counts as
					// 1.
					if (primaryDomainWt > 10) {
						primaryDomainWt  = 10;
					}
				} 

				if (Logger.isLoggable(PSLevel.FINER)) {				
					logger.finer("Primary Domain Weight : " + primaryDomainWt, 512);
				}
				
				// The sum bounds the interleave loop below, since no domain can need more passes
				// than the total.
				totalPrimaryDomainWt += primaryDomainWt;
				
				boolean randomizeFailoverDomains = true;
				int totalFailoverDomainWeights = 0;
				TuxServerDomain appDomain = new TuxServerDomain(primaryDomain, primaryDomainWt);

				/*
				 * The primary domain and its weight have been taken; now process
				 * its failover list, if any, looking for the failover addresses inside it
				 * */
				String failoverList = primaryMatcher.group(6);
		
				if (failoverList != null) {
					
					if (Logger.isLoggable(PSLevel.FINER)) {					
						logger.finer("Failover List : " + failoverList, 512);					
					}

					Pattern	failoverPattern = Pattern.compile(FAILOVER_REG_EX);
					Matcher failoverMatcher = failoverPattern.matcher(failoverList);
					
					if(failoverMatcher.matches()) {
						
						if (Logger.isLoggable(PSLevel.FINER)) {						
							logger.finer("Failover match found.", 512);
						}

						// colonIndex holds the position of the first comma. The separators decide
						// ordering: only ';', or a ';' before the first ',', turns randomization
						// off, while only ',' or no separator keeps it on. Example:
						// '{a:1;b:2,c:3}' gives false, and '{a:1,b:2;c:3}' gives true.
						int colonIndex = failoverList.indexOf(',');
						int semicolonIndex = failoverList.indexOf(';');
						
						if (Logger.isLoggable(PSLevel.FINER)) {					
							logger.finer("Colon Index : " + colonIndex, 512);
							logger.finer("Semicolon Index : " + semicolonIndex, 512);
						}
						
						if ((colonIndex != -1) && (semicolonIndex != -1)) {
							if (colonIndex > semicolonIndex) {
								randomizeFailoverDomains = false;
							}
						} else if ((colonIndex == -1) && (semicolonIndex != -1)) {
							randomizeFailoverDomains = false;				
						}
						
						failoverMatcher.reset();
						
						/* Process each entry in the failover group */
						while (failoverMatcher.find()) {

							// Group 3 is one failover address; the '//' prefix is added as it is
							// for primaries.
							String failoverDomainStr = failoverMatcher.group(3);
							if (!failoverDomainStr.startsWith("//")) {
								failoverDomainStr = "//" + failoverDomainStr;
							}

							if (Logger.isLoggable(PSLevel.FINER)) {							
								logger.finer("Failover Domain : " + failoverDomainStr, 512);
							}
							
							int failoverDomainWt = 1;
							String failoverDomainWtStr = failoverMatcher.group(7);
							
							if(failoverDomainWtStr != null) {
								
								failoverDomainWt = Integer.parseInt(failoverDomainWtStr);
								if (failoverDomainWt > 10) {
									failoverDomainWt = 10;
								}
							}
							
							if (Logger.isLoggable(PSLevel.FINER)) {							
								logger.finer("Failover Domain Weight : " + failoverDomainWt, 512);
							}
							
							totalFailoverDomainWeights += failoverDomainWt;
							TuxServerDomain failoverDomain = new TuxServerDomain(failoverDomainStr, failoverDomainWt);
							// Each failover domain is flagged as a backup and linked to its
							// primary, which is what later lets a session on it be moved back.
							failoverDomain.setBackupAppServerDomain(true);
							failoverDomain.setPrimaryAppServerDomain(appDomain);
							
							// The same failover domain object is added once per unit of weight, so
							// #3 puts three references into the primary's failover list.
							for (int i = 0; i < failoverDomainWt; i++) {
							
								appDomain.addFailoverDomain(failoverDomain);
							}		
						}
					} else {
						if (Logger.isLoggable(PSLevel.FINER)) {
							logger.finer("Failover match not found", 512);
						}
					}
				} else {
					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("Primary Domain " + primaryDomain + " does not have failover domains",
										512);
					}
				}			
		
				if (Logger.isLoggable(PSLevel.FINER)) {
					logger.finer("Randomize failover domains : " + randomizeFailoverDomains, 512);
				}
				
				appDomain.setRandomizeFailoverDomains(randomizeFailoverDomains);
				// The summed failover weight is stored alongside and equals the number of entries
				// added above.
				appDomain.setTotalFailoverDomainWeights(totalFailoverDomainWeights);
				
				domainList.add(appDomain);
			}
			
			// Round-robin interleave: each pass adds every remaining domain once and lowers its
			// weight, and removes a domain when its weight is 1. Example: A#2 and B#1 give a total
			// of 3. Pass one adds A then B (B removed, A now 1), pass two adds A (removed), and
			// pass three finds nothing, so the sequence is A, B, A.
			List sequenceList = new ArrayList(totalPrimaryDomainWt);
			
			for (int i = 0; i < totalPrimaryDomainWt; i++) {
				
				Iterator listIter = domainList.iterator();
				
				while(listIter.hasNext()) {
					
					TuxServerDomain appDomain = (TuxServerDomain)listIter.next();

					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("Adding domain : " + appDomain.getServer(), 512);
					}
					
					sequenceList.add(appDomain);

					int weight = appDomain.getWeight();
					if (weight == 1) {
						listIter.remove();
					} else {
						weight--;
						appDomain.setWeight(weight);
					}
				}
			}
			
			if (Logger.isLoggable(PSLevel.FINER)) {
				StringBuffer Seqlist = new StringBuffer("Sequence list contents : ");
			
				Iterator iter = sequenceList.iterator();
				while (iter.hasNext()) {
					TuxServerDomain appDomain = (TuxServerDomain)iter.next();
					Seqlist.append(appDomain.getServer()).append(", ");
				}
				logger.finer(Seqlist.toString(), 512);				
			}
		
			return(sequenceList);

		} else {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer("Primary match not found.", 512);
			}
		}
		// Reached only when the whole-string match fails.
		throw new RuntimeException ("Failover string " + failover + " has invalid format.");
	}

	
	/**
	 * Drops every entry whose last hand-out is more than ten minutes old from both the used map
	 * and the idle list. Entries are only removed from the collections; endSession is not called
	 * on them.
	 */
	private void cleanPool () {

		if (Logger.isLoggable(PSLevel.FINER)) {					
			logger.finer("JoltSessionPool: Entering cleanPool", 512);
		}
		boolean sessionRemoved = false;
		// Holding the map's lock keeps iterating values() and removing through the iterator from
		// interleaving with other threads using the synchronizedMap.
		synchronized(usedPoolMap) {
		
			if (Logger.isLoggable(PSLevel.FINER)) {					
				logger.finer("JoltSessionPool: Before Used Pool map size " +
							 usedPoolMap.size(), 512);
			}		
			Collection jswList = usedPoolMap.values();		
			
			Iterator jswIter = jswList.iterator();

			while (jswIter.hasNext()) {
				
				JoltSessionWrapper jsw = (JoltSessionWrapper)jswIter.next();
				TuxServerDomain svrDomain = jsw.getAppServerDomain();
				long lastRequestTime = jsw.getLastRequestTime();
				long curTime = System.currentTimeMillis();
				
				// Example: a last request at 0 and a time now of 600,001 ms gives 600,001 >
				// 600,000, so the entry goes; exactly 600,000 stays.
				if ((curTime - lastRequestTime) > REQUEST_TIMEOUT) {
					if (Logger.isLoggable(PSLevel.FINER)) {												
						logger.finer("JoltSessionPool: JoltSession " + jsw.oprId
									+ " to domain " + svrDomain.getServer() + " in used pool map has been idle " +
									"for more than 10 mins, removing it from the used pool map", 512);
					}
					jswIter.remove();
				}
			}		
			if (Logger.isLoggable(PSLevel.FINER)) {					
				logger.finer("JoltSessionPool: After Used Pool map size " +
							 usedPoolMap.size(), 512);
			}
		}

		if (Logger.isLoggable(PSLevel.FINER)) {					
			logger.finer("JoltSessionPool: Before Available Pool list size " +
						 availablePoolList.size(), 512);
		}
		// The idle list gets the same test, so right after a purge no session idle longer than ten
		// minutes is left for reuse.
		synchronized (availablePoolList) {
		
			Iterator jswIter = availablePoolList.iterator();
			
			while (jswIter.hasNext()) {
				
				JoltSessionWrapper jsw = (JoltSessionWrapper)jswIter.next();
				TuxServerDomain svrDomain = jsw.getAppServerDomain();
				long lastRequestTime = jsw.getLastRequestTime();
				long curTime = System.currentTimeMillis();
				
				if ((curTime - lastRequestTime) > REQUEST_TIMEOUT) {
					if (Logger.isLoggable(PSLevel.FINER)) {																	
						logger.finer("JoltSessionPool: JoltSession " + jsw.oprId
								+ " to domain " + svrDomain.getServer() + " in available pool list has been idle " +
								"for more than 10 mins, removing it from the available pool list", 512);
					}
					jswIter.remove();
				}
			}
		}
		if (Logger.isLoggable(PSLevel.FINER)) {								
			logger.finer("JoltSessionPool: After Available Pool list size " +
						 availablePoolList.size(), 512);
		}
		
		if (Logger.isLoggable(PSLevel.FINER)) {					
			logger.finer("JoltSessionPool: Leaving cleanPool", 512);
		}
	}
	
	/**
	 * Pairs a parsed domain sequence with a round-robin cursor. The cursor methods synchronize on
	 * this object, so callers sharing one failover string share and advance the same position.
	 */
	private class FSServerList {
			
		List serverList = null;
		int nextIndex = 0;
		
		FSServerList(String failoverString) {
			// Parsing happens in the constructor, so a bad failover string fails here and no
			// instance is created.
			serverList = divideFailoverString(failoverString);
		}
		
		// Returns the current index and advances it round-robin
		synchronized int getNextServerIndex() {
			int curIndex = this.nextIndex;
			int tmpIndex = curIndex + 1;
			// The modulo keeps the cursor inside the sequence; the value returned is the position
			// before the advance.
			tmpIndex = Math.abs(tmpIndex % (serverList.size()));
			this.nextIndex = tmpIndex;
			return curIndex;
		}
		
		/**
		 * Used by createConnection to restart the round robin just after a failed starting domain.
		 */
		synchronized void setNextServerIndex(int index) {
			this.nextIndex = index; 
		}
		
		/**
		 * Returns the list itself, which createConnection only reads.
		 */
		public List getServerList() {
			return serverList;
		}
	}
}
