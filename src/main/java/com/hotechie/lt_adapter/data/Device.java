/*
 * Filled by DeviceManager.refreshDevices from the gateway's answer, then read by screens through
 * getMibVar.
 */
package com.hotechie.lt_adapter.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A light on the gateway with the mib values it reported, as mib name to variable name to value.
 */
public class Device {
    public String id;
    public String name;
    public Map<String, Map<String, String>> mibs = new HashMap<>();

    /**
     * Falls back to defaultValue when the mib or the variable is missing.
     */
    public String getMibVar(String mib, String var, String defaultValue) {
        Map<String, String> vars = mibs.get(mib);
        if (vars == null || !vars.containsKey(var)) {
            return defaultValue;
        }
        return vars.get(var);
    }
}
