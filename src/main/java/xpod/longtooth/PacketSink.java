/*
 * One signature serves both transports; callers here pass a null link and qid 0.
 */
package xpod.longtooth;

import java.net.SocketAddress;

/** Where frames are sent: the TCP link to the relay, or UDP when an address is given. */
interface PacketSink {
    void send(PacketSink link, int qid, byte[] buffer, int offset, int len, SocketAddress address);
}
