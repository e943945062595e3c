/*
 * Shares one GatewayStub across all test classes in the run and gives them blocking helpers for
 * its answers, which arrive asynchronously. pointAtStub starts the stub on first use and rewrites
 * the host and port preferences on every call. The other helpers poll a condition through await,
 * which keeps running the main looper so callbacks posted from the socket side can run.
 */
package xpod.longtooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.hotechie.lt_adapter.core.DeviceManager;
import com.hotechie.lt_adapter.core.LongtoothManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import gateway.GatewayStub;

/** Points the app at one stand-in from stubs/ for the whole test run, and waits for what it answers. */
public final class TestLink {
    /**
     * Five dot-separated numbers; GatewayStub packs the first two and the last three into its
     * 12-byte address.
     */
    public static final String GATEWAY_ID = "1.2.3.4.5";
    /**
     * Public so the timeout tests can set its silent flag.
     */
    public static GatewayStub stub = null;
    private static int port;

    /** Starts the stand-in once and points the preferences at it, as a run does before the first activity. */
    public static synchronized void pointAtStub() throws IOException {
        if (stub == null) {
            stub = new GatewayStub(GATEWAY_ID, Arrays.asList("d1", "d2", "d3"), "g1", Arrays.asList("d1", "d2"));
            port = stub.start();
        }
        // Rewritten on every call because each Robolectric test gets a fresh application with
        // empty preferences, while the static stub and port carry over.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("lt_host", "127.0.0.1").putInt("lt_port", port).commit();
    }

    /** Starts the link to the stand-in and picks its gateway, as Settings does, with its devices. */
    public static void pickGateway() throws Exception {
        pointAtStub();
        LongtoothManager.sharedInstance().start(RuntimeEnvironment.getApplication());
        awaitIdle();
        LongtoothManager.sharedInstance().otherId = GATEWAY_ID;
        refreshDevices();
    }

    /** Refreshes the device cache from the gateway and waits for it. */
    public static void refreshDevices() throws Exception {
        // A one-slot array, because the anonymous callback can only capture effectively final
        // locals.
        final boolean[] done = {false};
        DeviceManager.sharedInstance().refreshDevices(new DeviceManager.RefreshDevicesCallback() {
            @Override
            public void refreshDevicesSuccess() {
                done[0] = true;
            }

            // A failed refresh sets nothing, so it surfaces as await's 20 s timeout.
            @Override
            public void refreshDevicesFail() {
            }
        });
        await(() -> done[0]);
    }

    public static void awaitIdle() throws Exception {
        // 60 is the state LinkTest asserts once the link has started.
        await(() -> Relay.link.state == 60);
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        // The condition is checked before each idle, so one that already holds returns at once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The sleep gives socket threads time to deliver answers; idle then runs whatever they
            // posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
