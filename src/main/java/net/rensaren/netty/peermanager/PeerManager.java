/*
 * Discovers peers on a local network with UDP beacons. startBeaconing runs a thread that
 * broadcasts a SYN every second from one interface, tagged with a random per-thread ID. It also
 * records which local ID and address belong to each broadcast address. startServer runs a thread
 * that receives beacons on a port and hands each one to a cached pool. The handler ignores beacons
 * carrying a local ID, answers a SYN with a unicast ACK built from the recorded values, and then
 * reports the sender to every registered OnNewPeer callback. Beaconing must already have recorded
 * the broadcast address named in a SYN before an ACK can be sent for it.
 */
package net.rensaren.netty.peermanager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PeerManager {

	private static final Logger LOGGER = Logger.getLogger(PeerManager.class.getSimpleName());

	/**
	 * Invoked on a pool thread with the remote beacon's ID and source address. It is called for
	 * each qualifying received beacon, so one peer can be reported many times.
	 */
	public static interface OnNewPeer {
		void onNewPeer(String uniqueId, String srcAddr);
	}

	private static final int DEFAULT_PORT = 15155;
	private static final long DEFAULT_BEACON_INTERVAL = 1000;

	private static DatagramSocket udpServer = null;
	private static ExecutorService udpServerProcessPool = Executors.newCachedThreadPool();

	/**
	 * Guarded by its own monitor both when it is changed and while callbacks run.
	 */
	private static List<OnNewPeer> newPeerCallbacks = new ArrayList<>();

	/**
	 * IDs of the beacon threads in this process; a received beacon carrying one of them is one of
	 * this process's own broadcasts coming back.
	 */
	private static List<String> localUniqueIds = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Both maps are keyed by broadcast address text and written by the beacon threads each cycle,
	 * so the listener can pick the matching local ID and address for the network a SYN arrived on.
	 */
	private static Map<String,String> localUniqueIdByBroadcast = Collections.synchronizedMap(new HashMap<>());
	private static Map<String,String> addressesByBroadcast = Collections.synchronizedMap(new HashMap<>());

	public static synchronized void startServer() throws SocketException {
		startServer(DEFAULT_PORT);
	}

	public static synchronized void startServer(int port) throws SocketException {
		// Only the first call binds a socket; later calls, even with another port, do nothing.
		if (udpServer == null) {
			LOGGER.finest("starting beacon listen server on " + port);

			udpServer = new DatagramSocket(port);
			udpServer.setBroadcast(true);

			Thread listenThread = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							// A fresh buffer per datagram is needed because the packet is
							// processed later on a pool thread, and reusing one buffer would let
							// the next receive overwrite it.
							byte[] data = new byte[BeaconData.MAX_BEACON_SIZE];
							DatagramPacket packet = new DatagramPacket(data, data.length);
							udpServer.receive(packet);

							udpServerProcessPool.execute(new ProcessPacketTask(packet, new ProcessPacketTask.BeaconCallback() {

								@Override
								public void onBeacon(BeaconData beacon) {
									if (localUniqueIds.contains(beacon.getUniqueId())) {
										// beacon from us
										return;
									}

									String uniqueId = null;
									String localAddr = null;
									
									// A SYN carries the sender's broadcast address as dst, and
									// that address selects the local ID and address used in the
									// reply.
									if (beacon.getType().equals(BeaconData.SYN)) {
										localAddr = addressesByBroadcast.get(beacon.getDstAddr());
										uniqueId = localUniqueIdByBroadcast.get(beacon.getDstAddr());

										if (uniqueId == null || localAddr == null) {
											LOGGER.finest("cannot send ACK, no unique ID or local address");
											return;
										}

										try {
											BeaconData outBeacon = new BeaconData(uniqueId, localAddr, beacon.getSrcAddr(), BeaconData.ACK);

											byte[] outBytes = outBeacon.getBeaconBytes();
											// The ACK goes back to the SYN sender at the same port
											// this server listens on, and it is sent from the
											// server socket itself.
											DatagramPacket packet = new DatagramPacket(outBytes, outBytes.length, InetAddress.getByName(beacon.getSrcAddr()), port);

											udpServer.send(packet);
										} catch (Exception e) {
											LOGGER.severe("error sending ACK to " + beacon.getDstAddr());
											e.printStackTrace();
										}
									} else if (beacon.getType().equals(BeaconData.ACK)) {
										localAddr = beacon.getDstAddr();
									}

									// SYN and ACK beacons both reach here and are reported alike.
									synchronized (newPeerCallbacks) {
										for (OnNewPeer callback : newPeerCallbacks)
											callback.onNewPeer(beacon.getUniqueId(), beacon.getSrcAddr());
									}
								}
								
							}));
						}
					} catch (IOException e) {
						// Any receive failure ends the loop, so the listener stops for good.
						LOGGER.severe("error reading in broadcasted beacon");
						e.printStackTrace();
					}
				}
			});

			listenThread.start();
		}
	}

	public static void startBeaconing(final String interfaceName) throws Exception {
		startBeaconing(interfaceName, DEFAULT_PORT);
	}

	public static void startBeaconing(final String interfaceName, final int port) throws Exception {
		
		Thread beaconThread = new Thread(new Runnable() {
			public void run() {
				try {
					// toHexString yields one to eight hex digits per int, so digits are appended
					// until at least 16 exist, and the result is then cut to exactly 16.
					int numchars = 16;
					Random r = new Random();
					StringBuffer sb = new StringBuffer();

					while (sb.length() < numchars) {
						sb.append(Integer.toHexString(r.nextInt()));
					}

					String uniqueId = sb.toString().substring(0, numchars);
					localUniqueIds.add(uniqueId);
					
					// A random start delay of under one second spreads out the first beacons of
					// threads that were started together.
					Thread.sleep((long)Math.floor(new Random().nextDouble() * 1000));

					DatagramSocket broadcaster = new DatagramSocket();
					broadcaster.setBroadcast(true);

					while(true) {
						try {
							// The interface and its addresses are looked up again every cycle, so
							// address changes are picked up. Each continue still passes through
							// finally and waits one interval before retrying.
							NetworkInterface nif = NetworkInterface.getByName(interfaceName);
							if (nif == null) {
								LOGGER.warning("could not get network interface " + interfaceName);
								continue;
							}

							InetAddress interfaceAddr = null;
							Enumeration<InetAddress> addrEnum = nif.getInetAddresses();
							while (addrEnum.hasMoreElements()) {
								InetAddress addr = addrEnum.nextElement();
								if (addr instanceof Inet4Address
										&& !addr.isLoopbackAddress()) {
									interfaceAddr = addr;
									break;
								}
							}

							if (interfaceAddr == null) {
								LOGGER.warning("unable to find interface address");
								continue;
							}

							InetAddress interfaceBroadcastAddr = null;

							if (interfaceAddr != null) {
								for (InterfaceAddress addr : nif.getInterfaceAddresses()) {
									if (addr.getAddress().getHostAddress().equals(interfaceAddr.getHostAddress())) {
										interfaceBroadcastAddr = addr.getBroadcast();
										break;
									}
								}
							}

							if (interfaceBroadcastAddr == null) {
								LOGGER.warning("unable to find interface broadcast address");
								continue;
							}

							String localAddr = interfaceAddr.getHostAddress();
							String broadcastAddr = interfaceBroadcastAddr.getHostAddress();

							// Refreshed every cycle so the listener can answer SYNs sent to this
							// broadcast address.
							localUniqueIdByBroadcast.put(broadcastAddr, uniqueId);
							addressesByBroadcast.put(broadcastAddr, localAddr);

							BeaconData outBeacon = new BeaconData(uniqueId, localAddr, broadcastAddr, BeaconData.SYN);
							try {
								byte[] outBytes = outBeacon.getBeaconBytes();

								DatagramPacket packet = new DatagramPacket(outBytes, outBytes.length, InetAddress.getByName(broadcastAddr), port);
								broadcaster.send(packet);
							} catch (Exception e) {
								LOGGER.log(Level.WARNING, "error sending beacon: " + e.getLocalizedMessage());
								e.printStackTrace();
							}
						} catch (Exception e) {
							LOGGER.warning(e.getLocalizedMessage());
							e.printStackTrace();
						} finally {
							Thread.sleep(DEFAULT_BEACON_INTERVAL);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}					
			}
		});

		beaconThread.start();
	}


	public static synchronized void registerCallback(PeerManager.OnNewPeer newPeerCallback) {
		// Locking the list, as the listener does while iterating, keeps additions from
		// interleaving with delivery.
		synchronized(newPeerCallbacks) {
			newPeerCallbacks.add(newPeerCallback);
		}
	}
	
	public static synchronized void unregisterCallback(PeerManager.OnNewPeer newPeerCallback) {
		synchronized(newPeerCallbacks) {
			newPeerCallbacks.remove(newPeerCallback);
		}
	}
}
