/*
 * Plain data; DeviceManager.setMibVars copies its five fields into one JSON command, leaving out
 * null ones.
 */
package com.hotechie.lt_adapter.data;

/**
 * One mib variable write. It goes to one device, every device (device ""), or the members of a group
 * when group is set.
 */
public class Command {
    public String device;
    public String group;
    public String mib;
    public String var;
    public String val;
}
