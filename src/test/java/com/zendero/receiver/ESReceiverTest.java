/*
 * Tests that ESReceiver turns broadcasts into listener calls according to their ACTION extra. A
 * listener records each call as one string in calls, so each test checks order and content with a
 * single comparison. ACTION case does not matter, missing extras arrive as zero or null, and a
 * broadcast with no ACTION, no listener or no bundle produces no call.
 */
package com.zendero.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ESReceiverTest
{
    final List<String> calls = new ArrayList<>();
    final ESReceiver receiver = new ESReceiver();
    final ESReceiverListener listener = new ESReceiverListener()
    {
        @Override
        public void GetEvent(String port, byte cmd, byte gcd, byte jcd, byte rcd, byte[] rdata)
        {
            // Bytes print as signed decimals, and a missing RDATA prints as null.
            calls.add(port + " " + cmd + " " + gcd + " " + jcd + " " + rcd + " " + Arrays.toString(rdata));
        }

        @Override
        public void GetDeviceList(ArrayList<String> deviceList)
        {
            calls.add(String.valueOf(deviceList));
        }
    };

    void receive(Intent intent)
    {
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void eventsInAnyCaseReachGetEventWithMissingBytesAsZero()
    {
        receiver.setOnListener(listener);
        receive(new Intent().putExtra("ACTION", "event").putExtra("PORT", "KICC").putExtra("CMD", (byte) 1)
                .putExtra("RDATA", new byte[] {9}));
        receive(new Intent().putExtra("ACTION", "EVENT_SERIAL").putExtra("JCD", (byte) 7));
        // Lower-case "event" and "EVENT_SERIAL" both reach GetEvent. The second broadcast has no
        // PORT or RDATA, so both are null, and every missing code byte is 0.
        assertEquals(Arrays.asList("KICC 1 0 0 0 [9]", "null 0 0 7 0 null"), calls);
    }

    @Test
    public void deviceListIsHandedOnAndAMissingBundleDropsIt()
    {
        receiver.setOnListener(listener);
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("DeviceList", new ArrayList<>(Arrays.asList("KICC", "USB")));
        receive(new Intent().putExtra("ACTION", "GETDEVICELIST").putExtra("DeviceListBundle", bundle));
        receive(new Intent().putExtra("ACTION", "GETDEVICELIST"));
        // Only the broadcast with the bundle gives a call.
        assertEquals(Arrays.asList("[KICC, USB]"), calls);
    }

    @Test
    public void broadcastsWithNoActionOrNoListenerAreIgnored()
    {
        // This arrives before any listener is set.
        receive(new Intent().putExtra("ACTION", "EVENT"));
        receiver.setOnListener(listener);
        receive(new Intent().putExtra("PORT", "KICC"));
        receive(new Intent());
        assertEquals(0, calls.size());
    }
}
