/*
 * Holds the library's shared static state and hooks: the node token stamped into every frame, the
 * context passed to start, debug output to the Android log, and the frames sent when the register
 * or session link connects.
 */
package xpod.longtooth;

/** Logging, the node's own token and the events of the link. */
final class Log {
    private static final String TAG = "LongTooth";
    /** The relay could not be reached. */
    static final int EVENT_RELAY_UNREACHABLE = 163841;

    static volatile NodeId localId = new NodeId();
    static volatile Object context = null;

    static void debug(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    static NodeId localId() {
        return localId;
    }

    static Object context() {
        return context;
    }

    static void postEvent(int event, Object source, Object context, Object data) {
        debug("lt event " + event);
        // This is the only event acted on, and it makes every waiting request fail at once.
        if (event == EVENT_RELAY_UNREACHABLE) {
            LongTooth.failAll();
        }
    }

    static void onRegisterConnected(Object source, Relay.Link link, long time) {
        // Both connect hooks reply with a header-only frame that carries our token, with flag 1
        // and types 1 and 2.
        byte[] frame = LongTooth.newFrame(1, 1, 0, 0);
        link.send(null, 0, frame, 0, frame.length, null);
    }

    static void onSessionConnected(Object source, Relay.Link link) {
        byte[] frame = LongTooth.newFrame(1, 2, 0, 0);
        link.send(null, 0, frame, 0, frame.length, null);
    }
}
