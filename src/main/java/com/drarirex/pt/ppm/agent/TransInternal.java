package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfLogger;

/**
 * What transactions and events have in common: they own params and contexts, and log through their agent.
 */
public interface TransInternal {
	/**
	 * IPSPerfParams and IPSPerfContexts keep their owner as this type.
	 */
	IPSPerfLogger getLogger();
}
