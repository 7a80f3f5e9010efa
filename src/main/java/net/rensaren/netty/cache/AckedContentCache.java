package net.rensaren.netty.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * A simple class to keep track of Interests and Data packets that were sent,
 * but not yet acknowledged by one or more peers.
 */
public class AckedContentCache<T> {
  
  private final static Logger LOGGER = Logger.getLogger(AckedContentCache.class.getSimpleName());
  
  /**
   * NOTE: Elements are keyed by their "toString", so two identical elements
   * have to yield the same string.
   */
  private Map <String, T> m_cache;
  
  /* Lists of peers that have NOT acked content. This map associates (1) an 
   * element string with (2) a map associating a (3) peer ID with the nonce
   * of the packet to ack. */
  private Map <String, Map<String, String>> m_unackedPeers;
  private Map<String, Map<String, ScheduledFuture<?>>> m_unackedFutures;
  /* Lists of peers that HAVE acked content */
  private Map <String, Map<String, String>> m_ackedPeers;
  private Map <String, Map<String, String>> m_peersSent;
  /* Pool running the unacked timeouts */
  private ScheduledThreadPoolExecutor m_timeoutPool;
  
  /**
   * Notified when a peer did not ack an element in time.
   */
  public interface TimeoutCallback<T> {
    
    public void onContentTimeout(String peer, String nonce, T element);
  }
  
  /**
   * Drops an unacked peer for an element once its timeout expires and
   * notifies the callback.
   */
  public class TimeoutTask implements Runnable {
    
    private T m_t;
    private String m_peer;
    private String m_nonce;
    private TimeoutCallback<T> m_timeoutCallback;
    
    public TimeoutTask(T t, String peer, String nonce, TimeoutCallback<T> timeoutCallback) {
      
      m_t = t;
      m_peer = peer;
      m_nonce = nonce;
      m_timeoutCallback = timeoutCallback;
    }

    @Override
    public void run() {
      
      // The acked check and the removal run under the cache lock, as addAckedPeer does. An ack
      // that lands just before this timer runs makes the timer return here, and the callback never
      // fires.
      synchronized(AckedContentCache.this) {
        // These per-element maps exist because add creates them together and nothing removes them.
        // A timer only exists for a registered element.
        final Map<String, String> ackedPeers = m_ackedPeers.get(m_t.toString());
        if (ackedPeers.containsKey(m_peer)) {
          // May have been acked If so, do nothing.
          LOGGER.fine("peer " + m_peer + " was already acked for " + m_t + "; ignoring timeout");
          return;
        }
        
        // Else, remove peer from unacked and make sure futures get cleaned.
        Map<String, String> unackedPeers = m_unackedPeers.get(m_t.toString());
        // Inner locks are always taken after the cache lock, in the same order as the other
        // methods.
        synchronized(unackedPeers) {
          unackedPeers.remove(m_peer);
        }
        
        Map<String, ScheduledFuture<?>> unackedFutures = m_unackedFutures.get(m_t.toString());
        // Only the map entry is dropped here. The future is this task, so nothing is left to
        // cancel.
        unackedFutures.remove(m_peer);
      }
      
      // Finally, notify the callback (outside the lock: it may resend)
      m_timeoutCallback.onContentTimeout(m_peer, m_nonce, m_t);
    }
  }

  public AckedContentCache() {
    
    m_cache = new HashMap<String, T>();
    m_unackedPeers = new HashMap<String, Map<String, String>>();
    m_unackedFutures = new HashMap<String, Map<String, ScheduledFuture<?>>>();
    m_ackedPeers = new HashMap<String, Map<String, String>>();
    m_peersSent = new HashMap<String, Map<String, String>>();
    // The cast gives access to setRemoveOnCancelPolicy. Four core threads share all timers.
    m_timeoutPool = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(4, new ThreadFactory() {
      
      @Override
      public Thread newThread(Runnable r) {
        
        // Timers do not keep the process alive
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setDaemon(true);
        return thread;
      }
    });
    // Cancelled timers leave the queue at once instead of waiting out their delay. Frequent acks
    // then do not pile up dead tasks.
    m_timeoutPool.setRemoveOnCancelPolicy(true);
  }
  
  /**
   * The first element with a given toString wins. Later duplicates are ignored and keep all their
   * existing peer state. The four maps are created together so later lookups never return null.
   */
  public synchronized void add(T t) {
    
    if (m_cache.containsKey(t.toString()))
      return;
    
    m_cache.put(t.toString(), t);
    m_unackedPeers.put(t.toString(), new HashMap<String, String>());
    m_unackedFutures.put(t.toString(), new HashMap<String, ScheduledFuture<?>>());
    m_ackedPeers.put(t.toString(), new HashMap<String, String>());
    m_peersSent.put(t.toString(), new HashMap<String, String>());
  }
  
  public synchronized Collection<T> values() {
    
    // A copy, so callers can iterate without holding the cache lock.
    List<T> v = new ArrayList<T>();
    v.addAll(m_cache.values());
    
    return v;
  }
  
  /**
   * This returns false if the element is not registered (true otherwise)!
   * @param t
   * @return 
   */
  public synchronized boolean contains(T t) {
    
    return m_cache.containsKey(t.toString());
  }
  
  public synchronized T get(String key) {
    
    // The key is the element's toString.
    return m_cache.get(key);
  }
  
  /**
   * NOTE: This will generate an exception if the element is not registered.
   * 
   * Do not call this on a Data/Interest element that has already been ackd
   * by the given peer!
   * @param t
   * @param peer 
   * @param nonce
   */
  public synchronized void addUnackedPeer(T t, String peer, String nonce) throws Exception {
    
    // This overload does not touch timers. A timer already scheduled for this peer keeps running
    // with its old nonce.
    if (!m_unackedPeers.containsKey(t.toString()))
      throw new Exception("cannot add unacked peer " + peer + " for " + t + " not in cache ");
    
    final Map<String, String> unackedPeers = m_unackedPeers.get(t.toString());
    synchronized(unackedPeers) {
      
      unackedPeers.put(peer, nonce);
    }    
  }
  
  /**
   * Like addUnackedPeer, and if timeout (in milliseconds) is positive, the
   * callback is notified when the peer has not acked in time.
   * @param t
   * @param peer
   * @param nonce
   * @param timeout
   * @param timeoutCallback
   * @throws Exception if the element is not registered.
   */
  public synchronized void addUnackedPeer(T t, String peer, String nonce, long timeout, TimeoutCallback<T> timeoutCallback) throws Exception {
    
    if (!m_unackedPeers.containsKey(t.toString())) {
      for (String x : m_unackedPeers.keySet())
        LOGGER.info("obj: " + x);
      throw new Exception("cannot add unacked peer " + peer + " for " + t + " not in cache ");
    }
    
    Map<String, String> unackedPeers = m_unackedPeers.get(t.toString());
    synchronized(unackedPeers) {
      
      // A later send to the same peer overwrites the stored nonce.
      unackedPeers.put(peer, nonce);
    }
    
    // A zero or negative timeout schedules nothing and leaves any earlier timer in place.
    if (timeout > 0) {
      
      TimeoutTask task = new TimeoutTask(t, peer, nonce, timeoutCallback);
      ScheduledFuture<?> future = m_timeoutPool.schedule(task, timeout, TimeUnit.MILLISECONDS);
      
      // Kept so the timer can be cancelled once the peer acks
      Map<String, ScheduledFuture<?>> unackedFutures = m_unackedFutures.get(t.toString());
      // Only one timer per element and peer stays live. The earlier one is cancelled, so only the
      // latest send can time out.
      ScheduledFuture<?> oldFuture = unackedFutures.put(peer, future);
      if (oldFuture != null)
        oldFuture.cancel(true);
    }
  }
  
  /**
   * Removes and attempts to cancel unacked timers for given peer ID.
   * @param peer 
   */
  public synchronized void cancelUnackedTimers(String peer) {
    
    // Only timers are dropped here. The peer stays in the unacked maps, so hasPeerUnacked still
    // returns true.
    for (Map.Entry<String, Map<String, ScheduledFuture<?>>> entry : m_unackedFutures.entrySet()) {
      
      Map<String, ScheduledFuture<?>> futures = entry.getValue();
      
      ScheduledFuture<?> future = futures.remove(peer);
      if (future != null)
        future.cancel(true);
    }
  }
  
  /**
   * When a peer has acked a registered element, this removes the peer from the 
   * unacked list and adds it to the acked list.
   * 
   * @param t
   * @param peer 
   */
  public synchronized void addAckedPeer(T t, String peer) throws Exception {
    
    if (!m_unackedPeers.containsKey(t.toString()))
      throw new Exception("cannot add acked " + peer + " for " + t + " not in cache");
    
    Map<String, String> unackedPeers = m_unackedPeers.get(t.toString());
    synchronized(unackedPeers) {
      
      // A peer never marked unacked is still recorded as acked.
      unackedPeers.remove(peer);
    }
    
    Map<String, String> ackedPeers = m_ackedPeers.get(t.toString());
    // Key and value are both the peer, so the map works as a set.
    ackedPeers.put(peer, peer);
    
    Map<String, ScheduledFuture<?>> futures = m_unackedFutures.get(t.toString());
    // If the timer already started, the acked entry above makes it return without notifying.
    ScheduledFuture<?> future = futures.remove(peer);
    if (future != null)
      future.cancel(true);
  }
  
  /**
   * Returns true if the give peer has not yet ack'd the given content.
   * @param t
   * @param peer
   * @return 
   */
  public synchronized boolean hasPeerUnacked(T t, String peer) {
    
    // An unregistered element yields false rather than an exception.
    if (!m_unackedPeers.containsKey(t.toString()))
      return false;
    
    Map<String, String> unackedPeers = m_unackedPeers.get(t.toString());
    boolean ret = false;
    
    synchronized(unackedPeers) {
      
      ret = unackedPeers.containsKey(peer);
    }
    
    return ret;
  }
  
  /**
   * Returns true if the give peer has ack'd the given content.
   * @param t
   * @param peer
   * @return 
   */
  public synchronized boolean hasPeerAcked(T t, String peer) {
    
    // An unregistered element yields false rather than an exception.
    if (!m_ackedPeers.containsKey(t.toString()))
      return false;
    
    Map<String, String> ackedPeers = m_ackedPeers.get(t.toString());
    return ackedPeers.containsKey(peer);
  }
  
  /**
   * Returns the list of cached elements not yet acked by the given peer.
   * @param peer
   * @return 
   */
  public synchronized List<T> getAckedListByPeer(String peer) {
    
    List<T> ackedList = new ArrayList<T>();
    
    for (T t : m_cache.values()) {
      
      // Never null for a cached element, since add creates both maps together.
      Map<String, String> ackedPeers = m_ackedPeers.get(t.toString());
      if (!ackedPeers.containsKey(peer))
        ackedList.add(t);
    }
    
    return ackedList;
  }
  
  /**
   * <b>NOTE: Element has to be registered to work.<b>
   * 
   * Records the given peer as one the element was sent to.
   * @param t
   * @param peer 
   * @throws java.lang.Exception if element is not registered.
   */
  public synchronized void addSentPeer(T t, String peer) throws Exception {
    
    if (!m_peersSent.containsKey(t.toString())) {
      for (String x : m_peersSent.keySet())
        LOGGER.info("peer sent: " + x + " " + x.equals(t));
      throw new Exception("cache does not contain " + t);
    }
    
    Map<String, String> peers = m_peersSent.get(t.toString());
    // The peer is stored as both key and value, so repeats are ignored.
    peers.put(peer, peer);
  }
  
  /**
   * <p>Returns the peers recorded as ones the given element was sent to.</p>
   * 
   * <p>If the element has not been registered, this will return an empty list.
   * It won't throw an exception.
   * @param t
   */
  public synchronized Collection<String> getSentPeers(T t) {
    
    if (!m_peersSent.containsKey(t.toString()))
      return Collections.emptyList();
    else
      return new ArrayList<String>(m_peersSent.get(t.toString()).values());
  }
}
