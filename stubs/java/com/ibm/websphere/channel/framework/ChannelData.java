package com.ibm.websphere.channel.framework;

import java.util.Map;

/**
 * Stand-in for a transport channel's description, as the container's TransportChannelService
 * MBean returns it: its settings (end point name, port) in a property bag.
 */
public interface ChannelData
{
	Map getPropertyBag();
}
