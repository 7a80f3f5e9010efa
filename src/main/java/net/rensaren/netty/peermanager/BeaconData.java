/*
 * Holds one discovery beacon and converts it to and from a line-based text form: a "NDN Beacon"
 * header, then uid, src, dst and type key=value lines, then DONE. PeerManager sends these bytes as
 * datagrams and parses received datagrams back through parseBeacon, which returns null for
 * anything it rejects.
 */
package net.rensaren.netty.peermanager;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BeaconData {
	private static final Logger LOGGER = Logger.getLogger(BeaconData.class.getSimpleName());

	public static final String SYN = "SYN";
	public static final String SYNACK = "SYNACK";
	public static final String ACK = "ACK";

	private String uniqueId;
	private String srcAddr;
	private String dstAddr;
	private String beaconType;

	/**
	 * Size of the buffer PeerManager allocates for each received beacon datagram.
	 */
	public static final int MAX_BEACON_SIZE = 512;
	public BeaconData(String uniqueId, String srcAddr, String dstAddr, String beaconType) {
		this.uniqueId = uniqueId;
		this.srcAddr = srcAddr;
		this.dstAddr = dstAddr;
		this.beaconType = beaconType;
	}

	public byte[] getBeaconBytes() {
		// A null field is written as the text "null", which parseBeacon treats as missing for uid
		// and src.
		String beaconStr = "";
		beaconStr += "NDN Beacon\n";
		beaconStr += "uid=" + uniqueId + "\n";
		beaconStr += "src=" + srcAddr + "\n";
		beaconStr += "dst=" + dstAddr + "\n";
		beaconStr += "type=" + beaconType + "\n";
		beaconStr += "DONE\n";

		return beaconStr.getBytes();
	}

	public String getUniqueId() {
		return uniqueId;
	}
	public String getSrcAddr() {
		return srcAddr;
	}
	public String getDstAddr() {
		return dstAddr;
	}
	public String getType() {
		return beaconType;
	}

	public static BeaconData parseBeacon(byte[] incomingData) {
		String incomingMsg;
		try {
			incomingMsg = new String(incomingData, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			LOGGER.log(Level.WARNING, "unable to parse incoming beacon");
			return null;
		}
		String[] parts = incomingMsg.split("\n");

		// need at least 6 lines, NDN Beacon, uid, type, src, dst, DONE
		if (parts.length < 6) {
			LOGGER.severe("not enough parts to beacon");
			return null;
		}

		if (!parts[0].equals("NDN Beacon")) {
			LOGGER.warning("beacon has invalid header: " + parts[0]);
			return null;
		}

		String uniqueId = null;
		String srcAddr = null;
		String dstAddr = null;
		String type = null;

		// Stopping at DONE skips whatever follows it, such as the zero bytes that fill the rest of
		// a received 512-byte buffer.
		for (int i = 1; i < parts.length; ++i) {
			if (parts[i].isEmpty()) {
				continue;
			} else if (parts[i].equals("DONE")) {
				break;
			} else {
				// A limit of 2 keeps any further '=' in the value, so "src=a=b" yields key src and
				// value a=b. Lines without '=' are logged and skipped.
				String[] keyVal = parts[i].split("=", 2);
				if (keyVal.length != 2) {
					LOGGER.warning("invalid key value pair in beacon: " + parts[i]);
				} else {
					if (keyVal[0].equals("uid")) {
						uniqueId = keyVal[1];
					} else if (keyVal[0].equals("src")) {
						srcAddr = keyVal[1];
					} else if (keyVal[0].equals("dst")) {
						dstAddr = keyVal[1];
					} else if (keyVal[0].equals("type")) {
						type = keyVal[1];
					} else {
						LOGGER.warning("unknown header param: " + keyVal[0]);
					}
				}
			}
		}

		// Only uid and src are required; dst and type may be returned as null.
		if (uniqueId == null || uniqueId.equals("null")) {
			LOGGER.warning("unique ID was null: " + incomingMsg);
			return null;
		}

		if (srcAddr == null || srcAddr.equals("null")) {
			LOGGER.warning("source address was null: " + incomingMsg);
			return null;
		}

		return new BeaconData(uniqueId, srcAddr, dstAddr, type);
	}
}
