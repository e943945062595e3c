/*
 * Holds the gateway id and relays JSON requests through the LongTooth library. The body goes out
 * as UTF-8 bytes, the reply bytes are parsed back, and every outcome is posted to the main thread
 * through one Handler. deliver is the single place that decides success, so a caller's onResponse
 * only ever sees a parsed object with "ok" true.
 */
package com.hotechie.lt_adapter.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

import xpod.longtooth.LongTooth;

/**
 * Starts LongTooth and sends JSON requests to the picked gateway (otherId). Answers come back on the
 * main thread; an answer without "ok": true, or no answer, is a failure.
 */
public class LongtoothManager {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static LongtoothManager sInstance = null;

    /**
     * Public and set by DeviceManager.connectWithId; while it is null, request fails without
     * touching the network.
     */
    public String otherId = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface ResponseCallback {
        void onResponse(JSONObject response) throws JSONException;

        void onFail();
    }

    public static synchronized LongtoothManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new LongtoothManager();
        }
        return sInstance;
    }

    /** Reads the relay server from the "setting" preferences (lt_host, lt_port) and starts once. */
    public void start(Context context) {
        // Missing settings pass a null host and port 0.
        SharedPreferences storage = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        LongTooth.start(storage.getString("lt_host", null), storage.getInt("lt_port", 0),
                context.getApplicationContext());
    }

    public void request(JSONObject body, final ResponseCallback callback) {
        if (otherId == null) {
            // Still posted through the Handler, so the callback never runs inside the request call
            // itself.
            deliver(callback, null);
            return;
        }
        LongTooth.request(otherId, body.toString().getBytes(UTF8), new LongTooth.ResponseHandler() {
            @Override
            public void onResponse(byte[] data) {
                JSONObject response = null;
                try {
                    // A reply that is not a JSON object leaves response null, which deliver
                    // reports as a failure.
                    response = new JSONObject(new String(data, UTF8));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                deliver(callback, response);
            }

            @Override
            public void onError() {
                deliver(callback, null);
            }
        });
    }

    private void deliver(final ResponseCallback callback, final JSONObject response) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // optBoolean gives false when "ok" is absent.
                if (response == null || !response.optBoolean("ok")) {
                    callback.onFail();
                    return;
                }
                try {
                    callback.onResponse(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onFail();
                }
            }
        });
    }
}
