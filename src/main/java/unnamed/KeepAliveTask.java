/*
 * Sends one fixed three-byte datagram to a fixed host and port each time a timer runs this task,
 * opening a new connection for every send and closing it afterwards. Any failure is swallowed
 * after a best-effort close, so no exception leaves run.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Sends a short datagram to the news server each time the timer fires.
 */
public final class KeepAliveTask extends TimerTask {

	/**
	 * Each element is computed as an int constant and narrowed to a byte: 17, 19 and 21.
	 */
	private final byte[] payload = { (byte) 1 + (byte) 16, (byte) 3 + (byte) 16,
			(byte) 5 + (byte) 16 };

	public final void run() {
		DatagramConnection datagramConnection = null;
		Datagram datagram = null;
		try {
			datagramConnection = (DatagramConnection) Connector
					.open("datagram://data.newsfeed.example:9000");
			datagram = datagramConnection.newDatagram(this.payload,
					this.payload.length, "datagram://data.newsfeed.example:9000");
			datagramConnection.send(datagram);
			datagramConnection.close();
		} catch (Throwable e) {
			try {
				if (datagramConnection != null)
					datagramConnection.close();
			} catch (Throwable ignored) {
			}
			return;
		}
	}
}
