/*
 * Runs on a pool thread for one received datagram: it parses the packet buffer as a beacon, drops
 * it with a warning if parsing fails, and otherwise passes the parsed beacon to the callback.
 */
package net.rensaren.netty.peermanager;

import java.net.DatagramPacket;
import java.util.logging.Logger;

public class ProcessPacketTask implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(ProcessPacketTask.class.getSimpleName());

	public static interface BeaconCallback {
		void onBeacon(BeaconData beaconData);
	}

	private DatagramPacket packet;
	private BeaconCallback beaconCallback;

	public ProcessPacketTask(DatagramPacket packet, BeaconCallback beaconCallback) {
		this.packet = packet;
		this.beaconCallback = beaconCallback;
	}

	@Override
	public void run() {
		// getData returns the whole buffer, not just the received length; parsing stops at DONE,
		// so the padding is skipped.
		BeaconData incomingBeacon = BeaconData.parseBeacon(packet.getData());

		if (incomingBeacon == null) {
			LOGGER.warning("Data not a beacon!");
			return;
		}

		beaconCallback.onBeacon(incomingBeacon);
	}

}
