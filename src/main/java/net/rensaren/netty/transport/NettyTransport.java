package net.rensaren.netty.transport;

import net.rensaren.jndn.transport.Transport;

public abstract class NettyTransport 
		extends Transport
{	
	/**
	 * Subclasses that track the sender of the current packet override this.
	 */
	public String getCurrentPeer()
	{
		throw new UnsupportedOperationException("getCurrentPeer is not implemented");
	}
	
    /**
     * update host address (throws UnsupportedOperationException unless a subclass
     * supports host address updating)
     */
    public void updateHostAddress(String addr)
    {
    	throw new UnsupportedOperationException("updateHostAddress is not implemented");
    }
}
