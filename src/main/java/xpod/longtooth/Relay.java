/*
 * Carries frames between this node and a relay over one TCP connection and one UDP socket, using
 * five looping threads started by startThreads. Packets without a destination address go into four
 * queues that TcpSender drains in order 0-3 into writeBuffer; packets with an address go to
 * sendQueue for UdpSender. Both receivers cut incoming bytes into length-prefixed frames (low 16
 * bits of the first int plus 2) and put them on receiveQueue, where Dispatcher hands each one to
 * PacketHandler. The shared Link state machine is guarded by linkLock and advanced by updateLink
 * from the sender loop. Locks are taken in the order linkLock then socketLock.
 */
package xpod.longtooth;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class Relay {
    /**
     * One link shared by all threads: mode 1 connects to the configured host and port, and mode 2,
     * set by startSession, connects to a supplied address.
     */
    static Link link = new Link(1, null, null, 10, 0L, 0L, 0L, 0L);
    static ReentrantLock linkLock = new ReentrantLock();
    private static ReentrantLock socketLock = new ReentrantLock();
    /**
     * Changed by setServer and read only when connectTcp builds a mode-1 address.
     */
    private static String host = "gateway.service.example";
    private static int port = 53199;

    static UdpLink udp = new UdpLink();
    private static ReentrantLock udpLock = new ReentrantLock();

    /**
     * sendQueue holds addressed packets for UdpSender; receiveQueue collects complete frames from
     * both receivers for Dispatcher.
     */
    static LinkedBlockingQueue<Packet> sendQueue = new LinkedBlockingQueue<Packet>();
    static LinkedBlockingQueue<Packet> receiveQueue = new LinkedBlockingQueue<Packet>();

    /**
     * Unaddressed packets sorted by qid. drainAll empties queue0 first, so lower ids go out first
     * in each batch; any qid other than 0, 1 or 2 lands in queue3.
     */
    private static ConcurrentLinkedQueue<Packet> queue0 = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<Packet> queue1 = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<Packet> queue2 = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<Packet> queue3 = new ConcurrentLinkedQueue<>();
    /**
     * enqueue signals queueReady after adding to one of the four queues, so TcpSender wakes at
     * once instead of waiting out its one-second timeout.
     */
    static final ReentrantLock condLock = new ReentrantLock();
    static final Condition queueReady = condLock.newCondition();

    /**
     * Each buffer belongs to one thread: readBuffer and frameBuffer to TcpReceiver, writeBuffer to
     * TcpSender, udpBuffer to UdpReceiver.
     */
    static byte[] readBuffer = new byte[11008];
    static byte[] frameBuffer = new byte[12384];
    static byte[] writeBuffer = new byte[11776];
    static byte[] udpBuffer = new byte[LongTooth.MAX_FRAME];

    /**
     * Each thread loops forever and is never joined. They are not marked daemon here, so they
     * inherit the caller's daemon status.
     */
    static void startThreads() {
        Thread receiver = new Thread(new TcpReceiver(), "#1");
        receiver.start();
        Thread sender = new Thread(new TcpSender(), "#2");
        sender.start();
        Thread dispatcher = new Thread(new Dispatcher(), "#3");
        dispatcher.start();
        Thread udpReceiver = new Thread(new UdpReceiver(), "#4");
        udpReceiver.start();
        Thread udpSender = new Thread(new UdpSender(), "#5");
        udpSender.start();
    }

    static final class Link implements PacketSink {
        int                 mode = 1;
        Socket              socket = null;
        InetSocketAddress   address = null;
        // 10 connect, 15 reconnect, 40 connected, 50 waiting for session, 60 idle, 70 waiting for keepalive reply
        int                 state = 10;
        /**
         * Set when the link enters state 50 or 70; updateLink compares it with now for the 50 and
         * 60 timeouts.
         */
        long                stateTime = 0;
        /**
         * Set when a keepalive is sent and by resetKeepalive; state 70 times out 10 s after it.
         */
        long                keepAliveTime = 0;

        // Arguments are ignored; the fields keep their initial values.
        public Link(int mode, Socket socket, InetSocketAddress address, int state, long stateTime,
                long keepAliveTime, long reserved, long reservedTime) {}

        @Override
        public final void send(PacketSink link, int qid, byte[] buffer, int offset, int len, SocketAddress address) {
            // Both sinks hand off to enqueue and drop the offset argument, so packets are always
            // taken from index 0 of buffer. A non-null address routes to UDP even when sent
            // through Link.
            Relay.enqueue(qid, buffer, 0, len, address);
        }
    }
    static final class UdpLink implements PacketSink {
        /**
         * Opened by openUdp and nulled by closeUdp, both under udpLock; the UDP threads loop on it
         * being non-null.
         */
        DatagramSocket  socket;

        @Override
        public final void send(PacketSink link, int qid, byte[] buffer, int offset, int len, SocketAddress address) {
            Relay.enqueue(qid, buffer, 0, len, address);
        }
    }
    static void connectTcp() {
        // socketLock keeps connect and close from overlapping. When a socket already exists, the
        // method changes nothing.
        socketLock.lock();
        if (Relay.link.socket == null) {
            // In mode 1 the address is rebuilt from host and port on each connect; in mode 2 the
            // address given to startSession is used as is.
            if (Relay.link.mode == 1) {
                String h = host;
                if(null == h) {
                    h = "gateway.service.example";
                }
                Log.debug(String.format("lt register host:%s", h));
                try {
                    // A name that cannot be resolved does not throw here; it yields an unresolved
                    // address, and connect below then fails.
                    Relay.link.address = new InetSocketAddress(h, port);
                } catch (Exception e) {
                    Log.debug(e.getMessage());
                    Log.postEvent(Log.EVENT_RELAY_UNREACHABLE, null, Log.context(), null);
                }
            }
            if (Relay.link.address != null) {
                try {
                    // If connect fails, link.socket stays null. TcpSender reads that to decide
                    // whether to enter state 40.
                    Socket s = new Socket();
                    s.connect(Relay.link.address);
                    Relay.link.socket = s;
                } catch (Exception e) {
                    Log.debug(e.getMessage());
                    Log.postEvent(Log.EVENT_RELAY_UNREACHABLE, null, Log.context(), null);
                }
            }
        }
        socketLock.unlock();
    }
    static void closeTcp() {
        socketLock.lock();
        if (Relay.link.socket != null)  {
            try {
                // Closing also unblocks a pending read in TcpReceiver. Nulling the field
                // afterwards is what ends the inner loops of both TCP threads.
                Relay.link.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Relay.link.socket = null;
        }
        socketLock.unlock();
    }
    static void setServer(String h, int p) {
        // A port outside 1..65534 falls back to 53199, and a null host keeps the previous host;
        // both take effect at the next mode-1 connect.
        if (p > 0 && p < 65535)
            port = p;
        else port = 53199;
        if (null != h)
            host = h;
    }
    static void openUdp() {
        udpLock.lock();
        // Tries ports 30500 to 30599 in order and keeps the first that binds. If all fail, socket
        // stays null and UdpSender retries a second later.
        for (int i = 0; i < 100 && udp.socket == null; i++) {
            try {
                udp.socket = new DatagramSocket(30500 + i);
                udp.socket.setBroadcast(true);
            } catch (Exception e) {
                Log.debug(e.getMessage());
            }
        }

        udpLock.unlock();
    }
    static void closeUdp() {
        udpLock.lock();
        if (udp.socket != null)  {
            try {
                udp.socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            udp.socket = null;
        }
        udpLock.unlock();
    }
    static void startSession(InetSocketAddress address) {
        // Switches to mode 2, state 10 and the new address, then closes the socket so TcpSender
        // reconnects there. closeTcp runs after linkLock is released, keeping the lock order.
        linkLock.lock();
        Relay.link.mode = 2;
        Relay.link.state = 10;
        Relay.link.address = address;
        linkLock.unlock();
        closeTcp();
    }
    /**
     * Copies packets until the queue is empty or the running total passes MAX_FRAME. The packet
     * that crosses the limit is still copied whole, so buffer needs room past MAX_FRAME.
     */
    private static int drainQueue(ConcurrentLinkedQueue<Packet> queue, byte[] buffer, int off) {
        int total = 0;
        while (true) {
            Packet p = queue.poll();
            if(null != p) {
                ByteUtil.copyBytes(buffer, off + total, p.data, p.offset, p.length);
                total += p.length;
                if (total > LongTooth.MAX_FRAME)
                    return total;
            }
            else return total;
        }
    }
    /**
     * Packets are packed back to back in queue order with no separator; the receiver splits them
     * again by each frame's own length prefix.
     */
    static int drainAll(byte[] buffer) {
        int total = 0;
        total += drainQueue(queue0, buffer, total);
        total += drainQueue(queue1, buffer, total);
        total += drainQueue(queue2, buffer, total);
        total += drainQueue(queue3, buffer, total);
        return total;
    }
    static void onSendFailure() {
    }
    static void enqueue(int qid, byte[] buffer, int off, int bytes, SocketAddress address) {
        // An address marks a UDP datagram. sendQueue has no capacity bound, so put does not wait
        // for space.
        if (address != null) {
            Packet p = new Packet();
            // The caller's array is kept by reference, so its contents must stay unchanged until a
            // sender thread has written them out.
            p.data = buffer;
            p.length = bytes;
            p.offset = off;
            p.address = address;
            try {
                sendQueue.put(p);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Packet p = new Packet();
            p.data = buffer;
            p.length = bytes;
            p.offset = off;
            switch (qid) {
                case 0:
                    queue0.add(p);
                    break;
                case 1:
                    queue1.add(p);
                    break;
                case 2:
                    queue2.add(p);
                    break;
                default:
                    queue3.add(p);
                    break;
            }
            // Condition.signal requires holding condLock; it wakes at most one waiter, which is
            // TcpSender.
            condLock.lock();
            queueReady.signal();
            condLock.unlock();
        }
    }
    static void updateLink(long now) {
        linkLock.lock();
        // Only mode-2 sessions are timed; a mode-1 link is never changed here.
        if (Relay.link.mode == 2) {
            // No session reply within 3 s of entering 50: close the socket and set 15 so TcpSender
            // reconnects.
            if (Relay.link.state == 50 && now - Relay.link.stateTime > 3000L) {
                closeTcp();
                Relay.link.state = 15;
            } else if (Relay.link.state == 60 &&
                    now - Relay.link.stateTime > 90000L) {
                // keepalive frame: length field 27, local id at offset 8, type bytes at 18..20
                NodeId localId = Log.localId();
                // 29 bytes is the length field 27 plus 2, matching the receivers' rule that frame
                // length is the field plus 2.
                byte[] message = new byte[29];
                ByteUtil.writeIntLe(27, message, 0);
                // Zeroes bytes 2..9 before the token fills 8..15. Bytes 2 and 3 of the length are
                // already zero for 27, and receivers read only the low 16 bits anyway.
                ByteUtil.writeLongLe(0L, message, 2);
                ByteUtil.writeToken(localId, message, 8);
                message[18] = 2;
                message[19] = 3;
                message[20] = 1;
                // With a null address this goes to queue0 and out over TCP ahead of other queued
                // traffic.
                Relay.link.send(null, 0, message, 0, 29, null);
                Relay.link.state = 70;
                Relay.link.stateTime = now;
                Relay.link.keepAliveTime = now;
                Log.debug("lt_keepalive " + Relay.link.mode + "," + Relay.link.state + "," + Relay.link.socket + "," + Relay.link.address);
            } else if (Relay.link.state == 70 &&
                    now - Relay.link.keepAliveTime > 10000L) {
                closeTcp();
                Relay.link.state = 15;
                Log.debug("lt_keepalive " + Relay.link.mode + "," + Relay.link.state + "," + Relay.link.socket + "," + Relay.link.address);
            }
        }
        linkLock.unlock();
    }
    static void resetKeepalive() {
        // Returns to idle and stamps keepAliveTime. stateTime is left alone, so the 90 s idle
        // check in updateLink still counts from the last stateTime change.
        linkLock.lock();
        Relay.link.state = 60;
        Relay.link.keepAliveTime = ByteUtil.currentTimeMillis();
        linkLock.unlock();
    }
    static void setIdleState() {
        linkLock.lock();
        Relay.link.state = 60;
        linkLock.unlock();
    }
    static final class TcpSender implements Runnable {
        private static int sendBytes(Socket s, byte[] buffer, int off, int bytes) {
            // Returns the full count on success, since OutputStream.write only returns once it has
            // written everything, and -1 on any exception.
            int nbytes = bytes;
            try {
                OutputStream os = s.getOutputStream();
                os.write(buffer, off, bytes);
                os.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
                nbytes = -1;
            }
            return nbytes;
        }
        @Override
        public final void run() {
            while (true) {
                linkLock.lock();
                Log.debug("ltsocket_send_routine " + link.mode + "," + link.state + "," + link.socket + "," + link.address);
                // A missing socket or state 15 restarts the cycle at state 10.
                if (link.socket == null || link.state == 15)
                    link.state = 10;
                if (link.state == 10) {
                    // connectTcp runs with linkLock held, so the lock order is linkLock then
                    // socketLock, the same as in updateLink.
                    connectTcp();
                    if (link.socket != null)
                        link.state = 40;
                }
                if (link.state == 40) {
                    if (link.mode == 1) {
                        Log.onRegisterConnected(null, link, 0L);
                    } else if (link.mode == 2) {
                        // Mode 2 enters 50 and stamps the time, starting the 3 s wait for the
                        // session reply.
                        link.state = 50;
                        link.stateTime = ByteUtil.currentTimeMillis();
                        Log.onSessionConnected(null, link);
                    }
                }
                linkLock.unlock();

                int bytes = 0;
                int off = 0;

                // bytes and off carry any unsent part of a batch across passes; a fresh batch is
                // drained only when the previous one is fully sent.
                while (link.socket != null) {
                    long now = ByteUtil.currentTimeMillis();
                    // Runs at least once a second because of the one-second wait below, so link
                    // timeouts are checked at roughly one-second resolution.
                    updateLink(now);
                    if (bytes == 0) {
                        bytes = drainAll(writeBuffer);
                        off = 0;
                    }
                    if (bytes > 0) {
                        int nsent = sendBytes(link.socket, writeBuffer, off, bytes);
                        if (nsent < 0) {
                            onSendFailure();
                            // A failed write closes the socket, which also stops TcpReceiver;
                            // whatever remained in writeBuffer is dropped.
                            closeTcp();
                            break;
                        } else {
                            bytes -= nsent;
                            off += nsent;
                        }
                    } else {
                        long delay = TimeUnit.MILLISECONDS.toNanos(1000L);
                        condLock.lock();
                        try {
                            // Returns on a signal from enqueue or after one second; either way the
                            // loop drains again, so a spurious wakeup does no harm.
                            queueReady.awaitNanos(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        finally {
                            condLock.unlock();
                        }
                    }
                }
                try {
                    // Pause before the next connect attempt after the socket is lost.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    static final class Dispatcher implements Runnable {
        @Override
        public final void run() {
            while (true) {
                try {
                    Packet packet = receiveQueue.take();
                    // Frames shorter than 20 bytes are dropped. Bytes 18 and 19 carry flag and
                    // type, and byte 20, when present, carries a code; the keepalive carries 2, 3
                    // and 1.
                    if(null != packet && null != packet.data && packet.data.length >= 20) {
                        byte flag = packet.data[18];
                        byte type = packet.data[19];
                        int code = (packet.length > 20) ? packet.data[20] : 0;
                        PacketHandler.decodePacket(flag, type, code, packet.data, packet.length, packet.address);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    static final class TcpReceiver implements Runnable {
        private static int readBytes(Socket s, byte[] buffer) {
            int bytes = 0;
            try {
                InputStream is = s.getInputStream();
                // read gives -1 at end of stream; an exception, such as when another thread closes
                // the socket, is also turned into -1.
                bytes = is.read(buffer);
            } catch (Exception ex) {
                Log.debug(ex.getMessage());
                bytes = -1;
            }
            return bytes;
        }

        @Override
        public final void run() {
            while (true) {
                // off counts bytes held in frameBuffer that are not yet cut into frames; it
                // restarts at zero for each new connection.
                int off = 0;
                while (link.socket != null) {
                    int bytes = readBytes(link.socket, readBuffer);
                    if(bytes > 0) {
                        int pos = 0;
                        while (pos < bytes) {
                            // If the buffered remainder exceeds MAX_FRAME, it is discarded rather
                            // than grown further.
                            if (off > LongTooth.MAX_FRAME) {
                                off = 0;
                            }
                            // Copies as much as fits; whatever is left of this read goes in on the
                            // next pass of the pos loop.
                            int n = Math.min(bytes - pos, frameBuffer.length - off);
                            ByteUtil.copyBytes(frameBuffer, off, readBuffer, pos, n);
                            pos += n;
                            off += n;
                            int i = 0;
                            // Waits for more than 19 bytes before reading a length. Length is the
                            // prefix's low 16 bits plus 2, e.g. a prefix of 27 means a 29-byte
                            // frame.
                            while (off > 19) {
                                int len = (ByteUtil.readIntLe(frameBuffer, i) & 0xffff) + 2;
                                if (len <= LongTooth.MAX_FRAME) {
                                    if (off >= len) {
                                        byte[] b = new byte[len];
                                        ByteUtil.copyBytes(b, 0, frameBuffer, i, len);
                                        // i moves to the start of the next frame, and off becomes
                                        // the number of buffered bytes from i onward.
                                        i += len;
                                        off = off - len;
                                        Packet p = new Packet();
                                        p.data = b;
                                        p.length = len;
                                        receiveQueue.add(p);
                                    } else {
                                        // An incomplete frame is moved to the front for the next
                                        // read. Since off is still above 19 here, the remainder
                                        // copy below is skipped.
                                        ByteUtil.copyBytes(frameBuffer, 0, frameBuffer, i, off);
                                        break;
                                    }
                                } else {
                                    // A length beyond MAX_FRAME means framing is lost, so
                                    // everything buffered is discarded.
                                    off = 0;
                                }
                            }
                            // keep a short remainder at the start of the buffer for the next read
                            if (off <= 19 && i > 0) {
                                ByteUtil.copyBytes(frameBuffer, 0, frameBuffer, i, off);
                            }
                        }
                        continue;
                    }
                    // Only a read returning -1 reaches here. Closing nulls the socket, which ends
                    // this loop and lets TcpSender reconnect.
                    closeTcp();
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    static final class UdpSender implements Runnable {
        @Override
        public final void run() {
            while (true) {
                if(udp.socket == null)
                    openUdp();
                while (udp.socket != null) {
                    try {
                        // The one-second poll lets the loop notice when closeUdp has nulled the
                        // socket.
                        Packet packet = sendQueue.poll(1, TimeUnit.SECONDS);
                        DatagramPacket p = null;
                        if(packet != null) {
                            try {
                                // A packet that cannot become a datagram, or fails to send, is
                                // dropped after its stack trace prints, and the loop carries on.
                                p = new DatagramPacket(packet.data, packet.offset, packet.length, packet.address);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if(p != null) {
                            try {
                                udp.socket.send(p);
                                Log.debug(String.format("%d ltp send %d from %s", ByteUtil.currentTimeMillis(), p.getLength(), p.getSocketAddress().toString()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    static final class UdpReceiver implements Runnable {
        @Override
        public final void run() {
            // A single DatagramPacket over udpBuffer is reused for every receive.
            DatagramPacket p = new DatagramPacket(udpBuffer, LongTooth.MAX_FRAME);
            while (true) {
                while (udp.socket != null) {
                    try  {
                        Log.debug(String.format("%d ltp receive waiting", ByteUtil.currentTimeMillis()));
                        // receive blocks; after an exception the loop retries and exits if the
                        // socket has been nulled.
                        udp.socket.receive(p);
                    } catch (Exception e) {e.printStackTrace(); continue;}
                    int plen = p.getLength();
                    Log.debug(String.format("%d ltp receive %d from %s", ByteUtil.currentTimeMillis(), plen, p.getSocketAddress().toString()));
                    if (plen > 0) {
                        // Only a datagram whose length prefix plus 2 equals its received size is
                        // queued, e.g. 29 bytes must start with 27; others are dropped.
                        int l = (ByteUtil.readIntLe(udpBuffer, 0) & 0xffff) + 2;
                        if (l == plen) {
                            byte[] buffer = new byte[l];
                            ByteUtil.copyBytes(buffer, 0, udpBuffer, 0, l);
                            Packet packet = new Packet();
                            packet.data = buffer;
                            packet.length = l;
                            packet.address = p.getSocketAddress();
                            try {
                                Log.debug(String.format("%d ltp receive before put in queue", ByteUtil.currentTimeMillis()));
                                receiveQueue.put(packet);
                                Log.debug(String.format("%d ltp receive after put in queue", ByteUtil.currentTimeMillis()));
                            } catch (Exception e) {e.printStackTrace();}
                        }
                        // receive shrinks the packet's length to the datagram just read; resetting
                        // the data restores the full buffer, otherwise later datagrams would be
                        // cut to that size.
                        p.setData(udpBuffer);
                    } else closeUdp();
                }
                try {
                    // Wait for UdpSender to open a socket before trying to receive again.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
