/*
 * Dispatches each received frame by its flag and type. The register answer stores our token and
 * starts the session to the host and port it names. The session answer sets the link idle. Flag 2
 * with type 3 handles keepalives, and flag 3 with type 2 carries request answers to LongTooth. All
 * other pairs are ignored.
 */
package xpod.longtooth;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;

/** Acts on the frames that Relay receives. */
final class PacketHandler {

    static void decodePacket(byte flag, byte type, int code, byte[] data, int length, SocketAddress address) {
        if (flag == 1 && type == 1) {
            // register answer: our token, then "host:port" of the session server
            Log.localId = ByteUtil.readToken(data, LongTooth.HEADER);
            String server = new String(data, LongTooth.HEADER + 8, length - LongTooth.HEADER - 8, Charset.forName("UTF-8"));
            // Splitting at the last colon lets the host part contain colons of its own.
            int colon = server.lastIndexOf(':');
            Relay.startSession(new InetSocketAddress(server.substring(0, colon),
                    Integer.parseInt(server.substring(colon + 1))));
        } else if (flag == 1 && type == 2) {
            Relay.setIdleState();
        } else if (flag == 2 && type == 3) {
            // Code 0 resets our keepalive. Any other code from a UDP sender gets a code-0 reply
            // with an eight-byte body.
            if (code == 0) {
                Relay.resetKeepalive();
            } else if (address != null) {
                byte[] answer = LongTooth.newFrame(2, 3, 0, 8);
                Relay.udp.send(null, 0, answer, 0, answer.length, address);
            }
        } else if (flag == 3 && type == 2) {
            LongTooth.onResponse(code, data, length);
        }
    }
}
