package psft.pt8.net;

import bea.jolt.JoltSessionAttributes;
import bea.jolt.SessionException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import psft.pt8.logger.Logger;
import psft.pt8.logger.PSLevel;

/*
 * Tuxedo domain that helps maintain a list of failover domains and weights 
 */
@SuppressWarnings("serial")
public class TuxServerDomain implements Comparable, Serializable {

	private String serverString = null;

	private int weight;

	private List failoverDomains = null;

	// randomize the order of failover retrieval of connections
	private boolean randomizeFailoverDomains = true;

	/**
	 * Must equal the size of failoverDomains, in which each domain appears weight times as
	 * adjacent clones; the random index is drawn from this range.
	 */
	private int totalFailoverDomainWeights = 0; // used for randomizing
												// failover domains

	// flag to determine if this domain is a backup
	private boolean backup = false;

	// attribute to hold the primary domain server if this one is a backup
	protected TuxServerDomain primarySvrDomain = null;

	private static Random random = null;

	static final boolean DEBUG = false;

	static final boolean DEBUG_ERROR = true;

	private static Logger logger = Logger.getLogger();

	static {
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * Constructor.
	 * 
	 * @param serverString
	 *            the host_name:host_port of a TUXEDO domain
	 */
	public TuxServerDomain(String serverString) {
		this(serverString, 1);
	}

	/**
	 * Constructor.
	 * 
	 * @param serverString
	 *            the host_name:host_port of a TUXEDO domain
	 * @param weight
	 *            the weight of the TUXEDO domain.
	 */
	public TuxServerDomain(String serverString, int weight) {
		this(serverString, weight, true);
	}

	/**
	 * Constructor.
	 * 
	 * @param serverString
	 *            the host_name:host_port of a TUXEDO domain
	 * @param weight
	 *            the weight of the TUXEDO domain domain where the failover list
	 *            is located
	 * @param randomizeFailover
	 *            true if failover domains should be accessed randomly. False if
	 *            accessed sequentially.
	 */
	public TuxServerDomain(String serverString, int weight,
			boolean randomizeFailover) {
		this.serverString = serverString;
		this.weight = weight;
		this.randomizeFailoverDomains = randomizeFailover;
		this.failoverDomains = new ArrayList();
	}

	public String getServer() {
		return this.serverString;
	}

	public int getWeight() {
		return this.weight;
	}

	public void setWeight(int wt) {
		this.weight = wt;
	}

	public boolean isBackupAppServerDomain() {
		return backup;
	}

	public void setBackupAppServerDomain(boolean backup) {
		this.backup = backup;
	}

	public void setPrimaryAppServerDomain(TuxServerDomain primary) {
		this.primarySvrDomain = primary;
	}

	public TuxServerDomain getPrimaryAppServerDomain() {
		return this.primarySvrDomain;
	}

	/*
	 * Returns true if this domain has at least one failover domain associated
	 * with it.
	 */
	public boolean hasFailoverDomains() {
		return !failoverDomains.isEmpty();
	}

	public int getTotalFailoverDomainWeights() {
		return totalFailoverDomainWeights;
	}

	public void setTotalFailoverDomainWeights(int wt) {
		this.totalFailoverDomainWeights = wt;
	}

	public void setRandomizeFailoverDomains(boolean ran) {
		this.randomizeFailoverDomains = ran;
	}

	/**
	 * Convenience method to add a server domain to the list of failover
	 * domains for this server domain
	 * 
	 * @param svrDomain
	 *            domain to be added to the list.
	 */
	public void addFailoverDomain(TuxServerDomain svrDomain) {
		failoverDomains.add(svrDomain);
	}

	/*
	 * Tries to open a Jolt session on the failover domains, either randomly
	 * by weight or sequentially. Returns null if none could be reached.
	 */
	public JoltSessionWrapper getFailoverJoltSession(String oprId,
			String clientName, int idleTimeout, int sendTimeout,
			int receiveTimeout) throws SessionException {

		JoltSessionWrapper jSessionWrap = null;

		if (hasFailoverDomains()) {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer(
						"Domain " + this.getServer()
								+ " has failover domains", 512);
			}
			if (randomizeFailoverDomains) {
				// get a random element between 0 and the
				// totalNumOfFailoverDomains to determine which one to use next
				if (Logger.isLoggable(PSLevel.FINER)) {
					logger.finer("Getting failover domain randomly...", 512);
				}

				boolean connectionSucceeded = false;
				int totalWeight = this.totalFailoverDomainWeights;

				// Need to remember that index starts at 0
				// Use the absolute of the random number.
				int index = Math.abs(random.nextInt() % totalWeight);

				while (totalWeight > 0 && !connectionSucceeded) {
					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer(
								"Failover total weight : " + totalWeight, 512);
					}

					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("Failover domain index : " + index, 512);
					}

					// Picks one entry from the first totalWeight positions; heavier domains have
					// more clones there, so they are chosen more often.
					TuxServerDomain nextDomain = (TuxServerDomain) (this.failoverDomains
							.get(index));

					String server = nextDomain.getServer();
					JoltSessionAttributes jsa = new JoltSessionAttributes();

					jsa.setString("APPADDRESS", server);
					jsa.setInt("IDLETIMEOUT", idleTimeout);
					jsa.setInt("SENDTIMEOUT", sendTimeout);
					jsa.setInt("RECVTIMEOUT", receiveTimeout);

					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("Attempting to connect to " + server, 512);
					}

					try {
						jSessionWrap = new JoltSessionWrapper(jsa, nextDomain,
								oprId, clientName, idleTimeout, sendTimeout,
								receiveTimeout);
						connectionSucceeded = true;
					} catch (SessionException ssex) {
						if (!connectionSucceeded) {

							if (Logger.isLoggable(PSLevel.FINE)) {
								logger.fine(ssex.getMessage(), 512);
							}

							if (Logger.isLoggable(PSLevel.FINER)) {
								logger.finer("Failover domain "
										+ nextDomain.getServer()
										+ " is unavailable.!", 512);
							}

							// the connection to the failover domain from the
							// current failoverDomains is not available.

							int domainWeight = nextDomain.getWeight();

							// move this domain towards the end of the
							// failoverDomains list by swapping positions.

							// need to do this domainWeight times because
							// there are clones at adjacent positions in
							// the failoverdomains list.
							if (totalWeight - domainWeight != 0) {
								int swapStartIndex = failoverDomains
										.indexOf(nextDomain);
								int swapEndIndex = totalWeight - 1;
								for (int i = 0; i < domainWeight
										&& swapStartIndex < swapEndIndex; i++) {

									if (Logger.isLoggable(PSLevel.FINER)) {
										logger.finer("Failover swap index "
												+ swapStartIndex + " with "
												+ swapEndIndex, 512);
									}

									Collections.swap(failoverDomains,
											swapStartIndex, swapEndIndex);
									swapStartIndex++;
									swapEndIndex--;

								}

								totalWeight = totalWeight - domainWeight;

								// recalulate the startIndex.
								index = Math.abs(random.nextInt() % totalWeight);
							} else {
								// this is the last element.
								jSessionWrap = null;
								break;
							}
						}
					}
				}

				if (Logger.isLoggable(PSLevel.FINER)) {
					logger.finer("Domain " + this.getServer()
							+ " exhausted failover domains", 512);
				}

			} else {
				// failoverDomains are tried in list order.

				boolean connectionSucceeded = false;
				if (Logger.isLoggable(PSLevel.FINER)) {
					logger.finer("Getting failover domain sequentially...", 512);
				}

				Iterator iter = failoverDomains.iterator();
				while (iter.hasNext() && !connectionSucceeded) {

					TuxServerDomain nextDomain = (TuxServerDomain) (iter
							.next());

					// get the weight of this next domain.
					int domainWeight = nextDomain.getWeight();
					String server = nextDomain.getServer();
					JoltSessionAttributes jsa = new JoltSessionAttributes();

					jsa.setString("APPADDRESS", server);
					jsa.setInt("IDLETIMEOUT", idleTimeout);
					jsa.setInt("SENDTIMEOUT", sendTimeout);
					jsa.setInt("RECVTIMEOUT", receiveTimeout);

					if (Logger.isLoggable(PSLevel.FINER)) {
						logger.finer("Attempting to connect to " + server, 512);
					}

					try {
						jSessionWrap = new JoltSessionWrapper(jsa, nextDomain,
								oprId, clientName, idleTimeout, sendTimeout,
								receiveTimeout);
						connectionSucceeded = true;
					} catch (SessionException ssex) {
						if (!connectionSucceeded) {

							if (Logger.isLoggable(PSLevel.FINE)) {
								logger.fine(ssex.getMessage(), 512);
							}

							if (Logger.isLoggable(PSLevel.FINER)) {
								logger.finer("Domain " + nextDomain.getServer()
										+ " is unavailable.!", 512);
							}

							// Skips that domain's other weight-1 clones; if the list holds fewer
							// entries than that, next() throws NoSuchElementException.
							for (int j = 0; j < domainWeight - 1; j++) {
								iter.next(); // if it cannot get connection,
											 // skip the remaining clones
											 // of this domain.
							}
						}
					}
				} // while
			}
		} else {
			if (Logger.isLoggable(PSLevel.FINER)) {
				logger.finer(
						"Domain " + this.getServer()
								+ " does not have any failover domains", 512);
			}
		}

		return jSessionWrap;
	}

	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}

		if (!(that instanceof TuxServerDomain)) {
			return false;
		}

		TuxServerDomain thatDomain = (TuxServerDomain) that;
		// Throws NullPointerException if serverString is null.
		return serverString.equals(thatDomain.serverString)
				&& weight == thatDomain.weight;
	}

	public int compareTo(Object thatObj) {
		final int BEFORE = -1;
		final int EQUAL = 0;
		final int AFTER = 1;

		if (this == thatObj) {
			return EQUAL;
		}

		// A non-TuxServerDomain argument throws ClassCastException.
		TuxServerDomain thatDomain = (TuxServerDomain) thatObj;

		if (weight < thatDomain.weight) {
			return BEFORE;
		}
		if (weight > thatDomain.weight) {
			return AFTER;
		}

		return EQUAL;
	}
}
