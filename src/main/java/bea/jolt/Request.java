package bea.jolt;

/**
 * Interface Request is implemented by Jolt request types.
 * SERVICE and QUEUE are the request type values.
 */

interface Request {
	/**
	 * These are the values getRequestType returns to tell service calls from queue requests.
	 */
	final static int SERVICE= 7;
	final static int QUEUE= 8;

	/**
	 * getRequestType method used to determine the type of a Jolt request.
	 *
	 * @return int, type of request as defined and implemented by subclasses.
	 */
	int getRequestType();

	/**
	 * getName method used to get the service or queue name.
	 *
	 * @return String, service or queue name.
	 */
	String getName();

	/**
	 * setRequestPriority method used to set the priority of a request.
	 *
	 * @param priority int, the request priority.
     */
	void setRequestPriority(int priority);

	}
