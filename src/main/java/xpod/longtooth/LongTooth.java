/*
 * Sends request bodies to a gateway over the relay link and collects the answers. start must run
 * before request. Later calls to start are ignored, so the first host, port and context stay in
 * effect. request splits a body into parts under one random id and records a Pending entry.
 * PacketHandler passes each answer part to onResponse, which appends the part and calls the
 * handler once, either on the last part or on an error. failAll ends every waiting request.
 */
package xpod.longtooth;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point: starts the link to the relay server once, and sends requests to a gateway id.
 * A request's body is split over frames, and the answer's frames are joined again.
 */
public final class LongTooth {
    /**
     * MAX_FRAME minus HEADER and PART_HEADER leaves 1435 body bytes for each part.
     */
    static final int MAX_FRAME = 1472;
    static final int HEADER = 21;
    /** Address (12 bytes) and request id (4 bytes) before each part of a request or an answer. */
    static final int PART_HEADER = 16;

    public interface ResponseHandler {
        void onResponse(byte[] body);

        void onError();
    }

    private static final class Pending {
        ResponseHandler handler;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
    }

    private static boolean started = false;
    /**
     * An entry lives from request until a last part, an error part or failAll removes it.
     */
    private static final Map<Integer, Pending> pending = new ConcurrentHashMap<>();

    public static synchronized void start(String host, int port, Object context) {
        if (started) {
            return;
        }
        started = true;
        Log.context = context;
        Relay.setServer(host, port);
        Relay.startThreads();
    }

    /** Fails at once when the id is malformed or the link is not idle. */
    public static void request(String ltid, byte[] body, ResponseHandler handler) {
        Address target;
        try {
            target = ByteUtil.parseAddress(ltid);
        } catch (NumberFormatException e) {
            target = null;
        }
        // A malformed id and a link whose state is not 60 fail the same way, before any request id
        // is made or any frame is sent.
        if (target == null || Relay.link.state != 60) {
            handler.onError();
            return;
        }
        int id = ByteUtil.nextRandom();
        Pending request = new Pending();
        request.handler = handler;
        // The entry is registered before the first frame goes out, so an early answer finds it.
        pending.put(id, request);
        int off = 0;
        // The do-while sends at least one frame, even for an empty body. For example, 3000 bytes
        // go out as parts of 1435, 1435 and 130 bytes with codes 1, 1 and 0, and an empty body
        // goes out as a single frame with n of 0 and code 0.
        do {
            int n = Math.min(MAX_FRAME - HEADER - PART_HEADER, body.length - off);
            byte[] frame = newFrame(3, 1, off + n < body.length ? 1 : 0, PART_HEADER + n);
            ByteUtil.writeAddress(target, frame, HEADER);
            ByteUtil.writeIntLe(id, frame, HEADER + 12);
            ByteUtil.copyBytes(frame, HEADER + PART_HEADER, body, off, n);
            Relay.link.send(null, 0, frame, 0, frame.length, null);
            off += n;
        } while (off < body.length);
    }

    /** A part of an answer: code 0 is the last part, 1 means more follow, 2 is an error. */
    static void onResponse(int code, byte[] data, int length) {
        int id = ByteUtil.readIntLe(data, HEADER + 12);
        Pending request = pending.get(id);
        if (request == null) {
            return;
        }
        // Any code other than 1 ends the request, so later parts with this id are dropped.
        if (code != 1) {
            pending.remove(id);
        }
        if (code == 2) {
            request.handler.onError();
            return;
        }
        // The part's body is everything after the two headers, taken from the received length.
        request.body.write(data, HEADER + PART_HEADER, length - HEADER - PART_HEADER);
        if (code == 0) {
            request.handler.onResponse(request.body.toByteArray());
        }
    }

    static void failAll() {
        for (Integer id : pending.keySet()) {
            Pending request = pending.remove(id);
            if (request != null) {
                request.handler.onError();
            }
        }
    }

    /** A frame with its length, our token, flag, type and code, and room for the body. */
    static byte[] newFrame(int flag, int type, int code, int bodyLength) {
        byte[] frame = new byte[HEADER + bodyLength];
        // The length field is two less than the array size. For example, a 16-byte body makes a
        // 37-byte frame (21 + 16), and 35 is written.
        ByteUtil.writeIntLe(frame.length - 2, frame, 0);
        ByteUtil.writeToken(Log.localId(), frame, 8);
        frame[18] = (byte) flag;
        frame[19] = (byte) type;
        frame[20] = (byte) code;
        return frame;
    }
}
