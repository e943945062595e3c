/*
 * Tests the xpod.longtooth link layer directly against GatewayStub: the link's state after start,
 * its timeouts, the splitting of long messages, the rejection of bad gateway ids, the UDP
 * keepalive answer and ByteUtil's slice arguments. The timeout tests call Relay.updateLink with an
 * explicit clock instead of sleeping. They also set the stub's silent flag so session and
 * keepalive frames go unanswered, clear it in finally, then wait for the link to settle again so
 * later tests find it at state 60.
 */
package xpod.longtooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hotechie.lt_adapter.core.LongtoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Before
    public void startLink() throws Exception {
        TestLink.pointAtStub();
        LongtoothManager.sharedInstance().start(RuntimeEnvironment.getApplication());
        TestLink.awaitIdle();
    }

    /** Sends one request and waits for its answer; null when it failed. */
    private static String request(String ltid, String body) throws InterruptedException {
        // The latch and the one-slot array carry the answer out of the anonymous handler, which
        // can only capture effectively final locals.
        final CountDownLatch done = new CountDownLatch(1);
        final String[] answer = new String[1];
        LongTooth.request(ltid, body.getBytes(UTF8), new LongTooth.ResponseHandler() {
            @Override
            public void onResponse(byte[] data) {
                answer[0] = new String(data, UTF8);
                done.countDown();
            }

            @Override
            public void onError() {
                // onError leaves the slot null, which is how callers see a failure.
                done.countDown();
            }
        });
        // Fails after 10 s instead of hanging when neither callback runs.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return answer[0];
    }

    @Test
    public void registersThenOpensTheSessionTheRelayNamed() {
        assertEquals(2, Relay.link.mode);
        assertEquals(60, Relay.link.state);
        // Either half of the local id being nonzero is enough to show one was assigned.
        assertTrue(Log.localId().low != 0 || Log.localId().high != 0);
    }

    @Test
    public void reconnectsWhenTheSessionAnswerIsLate() throws Exception {
        TestLink.stub.silent = true;
        try {
            // The stub answers register frames even when silent but no session frame, so after the
            // TCP link closes the link gets to state 50 and no further.
            Relay.closeTcp();
            TestLink.await(() -> Relay.link.state == 50);
            // A clock 3001 past the moment state 50 began makes the session answer late without
            // sleeping.
            Relay.updateLink(Relay.link.stateTime + 3001);
            assertEquals(15, Relay.link.state);
            assertNull(Relay.link.socket);
        } finally {
            TestLink.stub.silent = false;
        }
        // Lets the link reconnect now that the stub answers again.
        TestLink.awaitIdle();
    }

    @Test
    public void keepaliveAfterIdleAndReconnectWithoutItsAnswer() throws Exception {
        // A clock 90001 past stateTime acts as a long idle spell; with the stub still answering,
        // the wait ends once the link is back at 60 and keepAliveTime differs from that clock.
        final long sent = Relay.link.stateTime + 90001;
        Relay.updateLink(sent);
        TestLink.await(() -> Relay.link.state == 60 && Relay.link.keepAliveTime != sent);

        TestLink.stub.silent = true;
        try {
            // Silent now, the same idle step leaves the link at 70 with no answer coming, and a
            // clock 10001 past keepAliveTime sends it to 15.
            Relay.updateLink(Relay.link.stateTime + 90001);
            assertEquals(70, Relay.link.state);
            Relay.updateLink(Relay.link.keepAliveTime + 10001);
            assertEquals(15, Relay.link.state);
        } finally {
            TestLink.stub.silent = false;
        }
        TestLink.awaitIdle();
    }

    @Test
    public void splitsLongRequestsAndJoinsLongAnswers() throws Exception {
        // 4000 chars make the setProgram body 39 + 4000 + 3 = 4042 bytes; GatewayStub answers with
        // at most 1472 − 21 − 16 = 1435 body bytes per frame, so a getPrograms answer of at least
        // 4036 bytes arrives in three frames.
        char[] name = new char[4000];
        Arrays.fill(name, 'n');
        String longName = new String(name);
        assertTrue(request(TestLink.GATEWAY_ID,
                "{\"cmd\":\"setProgram\",\"program\":{\"name\":\"" + longName + "\"}}").contains("true"));
        String programs = request(TestLink.GATEWAY_ID, "{\"cmd\":\"getPrograms\"}");
        assertTrue(programs.contains(longName));
        // Deleting it keeps the long program out of later getPrograms answers, as the stub's
        // program map lasts for the whole run.
        assertTrue(request(TestLink.GATEWAY_ID, "{\"cmd\":\"deleteProgram\",\"name\":\"" + longName + "\"}")
                .contains("true"));
    }

    @Test
    public void malformedAndUnknownGatewayIdsFail() throws Exception {
        // "1.2.3" has three parts instead of five, "a.b.c.d.e" is not numeric, and in
        // "1.2.4096.4.5" the third part is one past the 12 bits GatewayStub's address packing
        // leaves for it above bit 20.
        assertNull(request("1.2.3", "{}"));
        assertNull(request("a.b.c.d.e", "{}"));
        assertNull(request("1.2.4096.4.5", "{}"));
        // Well formed but not the stub's id: the stub replies with an error frame of code 2, so
        // the request is expected to end in onError.
        assertNull(request("9.9.9.9.9", "{\"cmd\":\"getPrograms\"}"));
    }

    @Test
    public void keepaliveAskByUdpIsAnsweredByUdp() throws Exception {
        // 2, 3, 1 is the flag, type and code GatewayStub treats as a keepalive ask over TCP; here
        // it goes to the app's own UDP socket.
        byte[] ask = LongTooth.newFrame(2, 3, 1, 8);
        DatagramSocket socket = new DatagramSocket(0);
        try {
            socket.setSoTimeout(10000);
            socket.send(new DatagramPacket(ask, ask.length,
                    new InetSocketAddress("127.0.0.1", Relay.udp.socket.getLocalPort())));
            // 1472 bytes is also GatewayStub's frame limit, so any single frame fits.
            DatagramPacket answer = new DatagramPacket(new byte[1472], 1472);
            socket.receive(answer);
            // 29 is a 21-byte header plus an 8-byte body, the shape of the stub's keepalive
            // answer; offsets 18 to 20 hold flag 2, type 3 and code 0.
            assertEquals(29, answer.getLength());
            assertArrayEquals(new byte[] {2, 3, 0}, Arrays.copyOfRange(answer.getData(), 18, 21));
        } finally {
            socket.close();
        }
    }

    @Test
    public void byteUtilWorksOnTheSliceItIsGiven() {
        // The slice 1, 2, 3 sits between padding bytes, so the results show whether a call reads
        // outside the offsets it was given.
        byte[] b = {9, 9, 1, 2, 3, 10, 11};
        assertEquals("0102", ByteUtil.toHex(b, 2, 2));
        assertEquals(ByteUtil.hashBytes(new byte[] {1, 2, 3}, 0, 3), ByteUtil.hashBytes(b, 2, 3));
        byte[] head = new byte[16];
        byte[] digest = new byte[16];
        // b also starts with 9, 9, so equal digests show that the length 2 limits the input to its
        // first two bytes.
        ByteUtil.md5Digest(new byte[] {9, 9}, head, 2);
        ByteUtil.md5Digest(b, digest, 2);
        assertArrayEquals(head, digest);
    }
}
