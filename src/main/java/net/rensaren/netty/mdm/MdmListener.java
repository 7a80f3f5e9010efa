/*
 * Receives policy messages over a broadcast sync layer on a fixed UDP port and NDN prefix, and
 * hands each accepted policy to the callbacks registered for its type. start() sets up the sync
 * once. Its data-transfer callback decodes each payload, drops any whose sequence number is not
 * above the last one seen for that type, and passes the rest on. Callbacks can be registered
 * before or after start(), since both sides share the per-type callback map.
 */
package net.rensaren.netty.mdm;

import java.io.ByteArrayInputStream;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import net.rensaren.jndn.transport.Transport;
import net.rensaren.netty.cache.Cache;
import net.rensaren.netty.cache.OpportunisticP2P;
import net.rensaren.netty.sync.MessageBroadcast;
import net.rensaren.netty.sync.Sync;
import net.rensaren.netty.transport.AsyncUdpTransport;
import net.rensaren.netty.transport.NettyTransport;

public class MdmListener {
	private static final Logger LOGGER = Logger.getLogger(MdmListener.class.getSimpleName());
	
	private static final int DEFAULT_PORT = 9000;
	private static final String DEFAULT_NDN_PREFIX = "/MDM";
	
	/**
	 * Called once per accepted policy with the policy type and the decoded payload text.
	 */
	public static interface NewPolicy {
		void onNewPolicy(String name, String policy);
	}
	
	private static Sync m_sync = null;
	private static Map<String, List<NewPolicy>> m_newPolicyByType = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Highest sequence number accepted so far for each type; it starts at -1 so that a first
	 * message with sequence 0 is accepted.
	 */
	private static Map<String, Integer> m_largestSeqNoByType = new HashMap<>();
	
	public static synchronized void start() throws SocketException {
		
		// Prevents building a second sync; repeated calls return without effect once one exists.
		if (m_sync == null) {
			AsyncUdpTransport transport = new AsyncUdpTransport(DEFAULT_PORT);
			
			m_sync = new MessageBroadcast();
			try {
				m_sync.start(DEFAULT_NDN_PREFIX, new OpportunisticP2P(), new Cache.TransportCallback() {
					
					@Override
					public NettyTransport getTransport() {
						return new AsyncUdpTransport(DEFAULT_PORT);
					}
					
					@Override
					public Transport.ConnectionInfo getConnectionInfo(String addr) {
						return new AsyncUdpTransport.ConnectionInfo(addr);
					}
					
				}, new Sync.DataTransfer() {
					
					@Override
					public void newDataTransfer(byte[] appParam) {
						try {
							// Payload layout: one length byte, that many type bytes, one sequence
							// byte, then the policy text up to the end.
							ByteArrayInputStream input = new ByteArrayInputStream(appParam);
							
							int typeLen = input.read();
							byte[] typeBytes = new byte[typeLen];
							input.read(typeBytes);
							String type = new String(typeBytes);
							
							if (!m_largestSeqNoByType.containsKey(type)) {
								m_largestSeqNoByType.put(type, -1);
							}
							
							int seqNo = input.read();
							// Example: if 4 was last accepted for a type, a message with 4 or 3 is
							// ignored, while 5 is delivered and becomes the new mark. Because
							// read() returns a single byte, sequence numbers span 0 to 255.
							if (seqNo <= m_largestSeqNoByType.get(type)) {
								LOGGER.info("received outdated policy, ignroing");
								return;
							}
							m_largestSeqNoByType.put(type, seqNo);
							LOGGER.fine("received new policy on " + type + " with seq " + seqNo);
							
							byte[] remaining = new byte[input.available()];
							input.read(remaining);
							String policy = new String(remaining);
							
							// Types with no registered callbacks still have their sequence numbers
							// tracked, but nothing is delivered for them.
							List<NewPolicy> newPolicyCallbackList = m_newPolicyByType.get(type);
							if (newPolicyCallbackList == null) {
								return;
							}
							
							for (NewPolicy newPolicyCallback : newPolicyCallbackList) {
								newPolicyCallback.onNewPolicy(type, policy);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				// Clearing the field lets a later start() try again; initCause keeps the original
				// failure, and the cast is needed because initCause returns Throwable.
				m_sync = null;
				throw (SocketException) new SocketException("cannot listen on " + DEFAULT_NDN_PREFIX + ": " + e).initCause(e);
			}
		}
	}
	
	public static synchronized void registerNewPolicyCallback(String id, NewPolicy newPolicyCallback) {
		List<NewPolicy> newPolicyCallbackList = m_newPolicyByType.get(id);
		if (newPolicyCallbackList == null) {
			// A copy-on-write list lets the receive path iterate while new callbacks are added.
			newPolicyCallbackList = new CopyOnWriteArrayList<>();
			m_newPolicyByType.put(id, newPolicyCallbackList);
		}
		
		newPolicyCallbackList.add(newPolicyCallback);
	}

}
