/*
 * Filled by DeviceManager.refreshDevices; devices holds member device ids, not Device objects.
 */
package com.hotechie.lt_adapter.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of devices on the gateway.
 */
public class Group {
    public String id;
    public String name;
    public List<String> devices = new ArrayList<>();
}
