/*
 * Speaks a length-prefixed binary framing over TCP. Each frame starts with a little-endian length
 * of the rest, carries flag, type and code at bytes 18 to 20, and has its body from byte 21.
 * Request frames (flag 3, type 1) begin with a 16-byte head: the 12-byte address packed from the
 * five dotted parts of the gateway id, then a little-endian request id. Bodies that arrive with
 * code 1 are buffered per id on that connection, and code 0 ends the request, whose JSON goes to
 * the synchronized answer method. The reply reuses the head and is cut into chunks of at most 1435
 * bytes, with code 1 marking that more follow. Every connection shares the same program and device
 * state.
 */
package gateway;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the LongTooth relay server and the lighting gateway behind it, hosts that these
 * machines lack. It listens on 127.0.0.1, answers register, session and keepalive frames, and
 * answers the JSON requests addressed to its one gateway id from what the app stored in it and the
 * devices and group it was started with. A request for another gateway id gets an error frame.
 */
public class GatewayStub {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int HEADER = 21;
    private static final int MAX_FRAME = 1472;

    /** When set, session and keepalive frames get no answer. */
    public volatile boolean silent = false;

    private final byte[] mAddress = new byte[12];
    private final Map<String, JSONObject> mPrograms = new LinkedHashMap<>();
    /** Device id to its mib values, as mib name to variable name to value. */
    private final Map<String, JSONObject> mDevices = new LinkedHashMap<>();
    private final String mGroupId;
    private final List<String> mGroupMembers;
    private final Random mRandom = new Random();
    private ServerSocket mServer;

    public GatewayStub(String gatewayId, List<String> deviceIds, String groupId, List<String> groupMembers) {
        String[] parts = gatewayId.split("[.]");
        int packed = (Integer.parseInt(parts[2]) << 20) | (Integer.parseInt(parts[3]) << 10) | Integer.parseInt(parts[4]);
        writeIntLe(Integer.parseInt(parts[0]), mAddress, 0);
        writeIntLe(Integer.parseInt(parts[1]), mAddress, 4);
        writeIntLe(packed, mAddress, 8);
        for (String id : deviceIds) {
            mDevices.put(id, new JSONObject());
        }
        mGroupId = groupId;
        mGroupMembers = groupMembers;
    }

    /** Starts listening on 127.0.0.1 and returns the port. */
    public int start() throws IOException {
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = mServer.accept();
                        Thread connection = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                        connection.setDaemon(true);
                        connection.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return mServer.getLocalPort();
    }

    private void serve(Socket socket) {
        Map<Integer, ByteArrayOutputStream> requests = new HashMap<>();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte[] frame = new byte[length + 2];
                in.readFully(frame, 2, length);
                onFrame(frame, out, requests);
            }
        } catch (IOException e) {
            // the app closed the link
        }
    }

    private void onFrame(byte[] frame, OutputStream out, Map<Integer, ByteArrayOutputStream> requests) throws IOException {
        int flag = frame[18];
        int type = frame[19];
        int code = frame[20];
        if (flag == 1 && type == 1) {
            byte[] server = ("127.0.0.1:" + mServer.getLocalPort()).getBytes(UTF8);
            byte[] body = new byte[8 + server.length];
            long token = mRandom.nextLong() & 0xFFFFFFFFFFFFL;
            for (int i = 0; i < 8; i++) {
                body[i] = (byte) (token >> (8 * i));
            }
            System.arraycopy(server, 0, body, 8, server.length);
            write(out, 1, 1, 0, body);
        } else if (flag == 1 && type == 2 && !silent) {
            write(out, 1, 2, 0, new byte[0]);
        } else if (flag == 2 && type == 3 && code == 1 && !silent) {
            write(out, 2, 3, 0, new byte[8]);
        } else if (flag == 3 && type == 1) {
            byte[] head = Arrays.copyOfRange(frame, HEADER, HEADER + 16);
            int id = readIntLe(frame, HEADER + 12);
            if (!Arrays.equals(Arrays.copyOf(head, 12), mAddress)) {
                write(out, 3, 2, 2, head);
                return;
            }
            ByteArrayOutputStream request = requests.get(id);
            if (request == null) {
                request = new ByteArrayOutputStream();
                requests.put(id, request);
            }
            request.write(frame, HEADER + 16, frame.length - HEADER - 16);
            if (code == 0) {
                requests.remove(id);
                byte[] answer = answer(new String(request.toByteArray(), UTF8)).getBytes(UTF8);
                int part = MAX_FRAME - HEADER - 16;
                int off = 0;
                do {
                    int n = Math.min(part, answer.length - off);
                    byte[] body = Arrays.copyOf(head, 16 + n);
                    System.arraycopy(answer, off, body, 16, n);
                    off += n;
                    write(out, 3, 2, off < answer.length ? 1 : 0, body);
                } while (off < answer.length);
            }
        }
    }

    private synchronized String answer(String text) {
        try {
            JSONObject request = new JSONObject(text);
            JSONObject answer = new JSONObject().put("ok", true);
            String cmd = request.getString("cmd");
            if (cmd.equals("getPrograms")) {
                answer.put("programs", new JSONArray(mPrograms.values()));
            } else if (cmd.equals("setProgram")) {
                JSONObject program = request.getJSONObject("program");
                mPrograms.put(program.optString("name"), program);
            } else if (cmd.equals("deleteProgram")) {
                if (mPrograms.remove(request.getString("name")) == null) {
                    return error("unknown program");
                }
            } else if (cmd.equals("setMibVars")) {
                JSONArray commands = request.getJSONArray("commands");
                for (int i = 0; i < commands.length(); i++) {
                    JSONObject command = commands.getJSONObject(i);
                    List<String> targets;
                    String device = command.optString("device");
                    if (command.has("group")) {
                        if (!command.getString("group").equals(mGroupId)) {
                            return error("unknown group");
                        }
                        targets = mGroupMembers;
                    } else if (device.isEmpty()) {
                        targets = new ArrayList<>(mDevices.keySet());
                    } else if (mDevices.containsKey(device)) {
                        targets = Collections.singletonList(device);
                    } else {
                        return error("unknown device");
                    }
                    String mib = command.getString("mib");
                    for (String target : targets) {
                        JSONObject mibs = mDevices.get(target);
                        if (!mibs.has(mib)) {
                            mibs.put(mib, new JSONObject());
                        }
                        mibs.getJSONObject(mib).put(command.getString("var"), command.getString("val"));
                    }
                }
            } else if (cmd.equals("getDevices")) {
                JSONArray devices = new JSONArray();
                for (Map.Entry<String, JSONObject> device : mDevices.entrySet()) {
                    devices.put(new JSONObject().put("id", device.getKey()).put("name", device.getKey())
                            .put("mibs", new JSONObject(device.getValue().toString())));
                }
                JSONObject group = new JSONObject().put("id", mGroupId).put("name", mGroupId)
                        .put("devices", new JSONArray(mGroupMembers));
                answer.put("devices", devices).put("groups", new JSONArray().put(group));
            } else {
                return error("unknown command " + cmd);
            }
            return answer.toString();
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    private static String error(String message) {
        return "{\"ok\":false,\"error\":" + JSONObject.quote(message) + "}";
    }

    private static synchronized void write(OutputStream out, int flag, int type, int code, byte[] body)
            throws IOException {
        byte[] frame = new byte[HEADER + body.length];
        writeIntLe(frame.length - 2, frame, 0);
        frame[18] = (byte) flag;
        frame[19] = (byte) type;
        frame[20] = (byte) code;
        System.arraycopy(body, 0, frame, HEADER, body.length);
        out.write(frame);
        out.flush();
    }

    private static void writeIntLe(int v, byte[] b, int off) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    private static int readIntLe(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
    }
}
