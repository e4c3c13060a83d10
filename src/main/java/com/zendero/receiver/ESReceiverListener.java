/*
 * Callback contract through which ESReceiver hands unpacked broadcast data onward.
 */
package com.zendero.receiver;

import java.util.ArrayList;

public interface ESReceiverListener
{
    void GetEvent(String port, byte cmd, byte gcd, byte jcd, byte rcd, byte[] rdata);
    void GetDeviceList(ArrayList<String> deviceList);
}
