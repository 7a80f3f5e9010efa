package net.rensaren.netty.cache;

import net.rensaren.jndn.Interest;
import net.rensaren.jndn.Name;
import net.rensaren.jndn.OnData;
import net.rensaren.jndn.OnInterestCallback;
import net.rensaren.jndn.transport.Transport;
import net.rensaren.netty.transport.NettyTransport;

/**
 * Implementations also handle incoming Interests, because the cache is itself an
 * OnInterestCallback.
 */
public interface Cache extends OnInterestCallback {
  
  /**
   * Supplied at registration, so the cache can reach the transport and look up connection info by
   * peer string.
   */
  public interface TransportCallback {
    
    public NettyTransport getTransport();
    
    public Transport.ConnectionInfo getConnectionInfo(String peer);
  }
  
  /**
   * This implements registration with cache when the cache acts as a producer
   * of the given prefix.
   * 
   * @param prefix
   * @param onRegisterCallback
   * @throws Exception 
   */
  public void register(String prefix, TransportCallback onRegisterCallback) 
          throws Exception;
  
  /**
   * This adds a new Data packet with the given name and content to the cache.
   *
   * @param dataName
   * @param content
   */
  public void addData(Name dataName, byte[] content) throws Exception;
  
  /**
   * Helper method for adding the Interest to the cache and 
   * associating it with the given callback.
   * 
   * @param interest
   * @param onTimeout
   * @throws Exception 
   */
  public void addInterest(Interest interest, OnData onTimeout) throws Exception;
  
  public void processEvents() throws Exception;
}
