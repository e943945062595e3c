/*
 * A frame as a slice of data, starting at offset and running for length bytes.
 */
package xpod.longtooth;

import java.net.SocketAddress;

/** A frame to send or one received; address is set for UDP only. */
final class Packet {
    byte[] data;
    int offset;
    int length;
    SocketAddress address;
}
