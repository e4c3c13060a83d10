/*
 * Turns incoming broadcasts into listener callbacks by reading the ACTION extra and matching it
 * without regard to case. EVENT_SERIAL and EVENT both unpack a port string, four bytes and a byte
 * array into GetEvent, while GETDEVICELIST unwraps a nested bundle into GetDeviceList. A listener
 * must be set through setOnListener first, or each broadcast is read and dropped.
 */
package com.zendero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class ESReceiver extends BroadcastReceiver
{
    /**
     * Stays null until setOnListener is called, and every callback checks it first.
     */
    private ESReceiverListener onListener;

    public void setOnListener(ESReceiverListener aListener)
    {
        onListener = aListener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        // Reads each value once and discards it; a NullPointerException from one key is swallowed
        // so the loop and the dispatch still go on.
        for (String key : extras.keySet()) {
            try {
                extras.get(key);
            } catch (NullPointerException e) {
                // values that cannot be read are skipped
            }
        }

        String pAction = intent.getStringExtra("ACTION");
        if (pAction == null) return;

        if(pAction.toUpperCase().equals("EVENT_SERIAL"))
        {
            String  pPort   = intent.getStringExtra("PORT");
            // Missing byte extras default to 0, so a listener cannot tell an absent code from a
            // zero one; PORT and RDATA may be null.
            byte    pCmd    = intent.getByteExtra("CMD", (byte)0x00);
            byte    pGcd    = intent.getByteExtra("GCD", (byte)0x00);
            byte    pJcd    = intent.getByteExtra("JCD", (byte)0x00);
            byte    pRcd    = intent.getByteExtra("RCD", (byte)0x00);
            byte[]  pRdata  = intent.getByteArrayExtra("RDATA");

            if(onListener != null) onListener.GetEvent(pPort, pCmd, pGcd, pJcd, pRcd, pRdata);
        }
        else if(pAction.toUpperCase().equals("EVENT"))
        {
            String  pPort   = intent.getStringExtra("PORT");
            byte    pCmd    = intent.getByteExtra("CMD", (byte)0x00);
            byte    pGcd    = intent.getByteExtra("GCD", (byte)0x00);
            byte    pJcd    = intent.getByteExtra("JCD", (byte)0x00);
            byte    pRcd    = intent.getByteExtra("RCD", (byte)0x00);
            byte[]  pRdata  = intent.getByteArrayExtra("RDATA");

            if(onListener != null) onListener.GetEvent(pPort, pCmd, pGcd, pJcd, pRcd, pRdata);
        }
        else if(pAction.toUpperCase().equals("GETDEVICELIST"))
        {
            if(onListener != null)
            {
                Bundle pbundle = intent.getBundleExtra("DeviceListBundle");
                // A missing bundle ends silently, but a missing DeviceList still reaches the
                // listener as null.
                if (pbundle == null) return;
                ArrayList<String> arraylist = pbundle.getStringArrayList("DeviceList");
                onListener.GetDeviceList(arraylist);
            }
        }
    }
}
