/*
 * Stand-in for the reader's control app (package com.zendero.ezctrl) with its card reader attached: a host
 * program and a device that can't be had here. It takes the app's request broadcasts on its one port and
 * answers them as the reader would. Its identity and keys are its own: an RSA key pair made at start, whose
 * public modulus is the session key that the key server encrypts the IPEK under; its serial comes from it.
 */
package com.zendero.ezctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ReaderStandIn extends BroadcastReceiver
{
    static final byte DONE = 0x00, FAILED = 0x01, NO_KEY = 0x02;
    static final String PROTOCOL = "01";

    public final String port;
    public final String model = "SR20", version = "0105", serial;
    private final KeyPair session;
    private final byte[] sessionKey, keyCheck;
    private byte[] publicKey, ipek;
    private int reads;

    public ReaderStandIn(String port) throws GeneralSecurityException
    {
        this.port = port;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        session = generator.generateKeyPair();
        byte[] modulus = ((RSAPublicKey) session.getPublic()).getModulus().toByteArray();
        sessionKey = Arrays.copyOfRange(modulus, modulus.length - 256, modulus.length);
        keyCheck = MessageDigest.getInstance("SHA-256").digest(sessionKey);
        serial = String.format("%012d", new BigInteger(1, keyCheck).mod(BigInteger.TEN.pow(12)));
    }

    public void attach(Context context)
    {
        context.registerReceiver(this, new IntentFilter("com.zendero.ezctrl.ACTION_REQ_BROADCAST"));
    }

    @Override
    public void onReceive(Context context, Intent request)
    {
        if (!"ReqCmd".equalsIgnoreCase(request.getStringExtra("ACTION")) || !port.equals(request.getStringExtra("PORT"))) return;
        byte cmd = request.getByteExtra("CMD", (byte) 0);
        byte gcd = request.getByteExtra("GCD", (byte) 0);
        byte jcd = request.getByteExtra("JCD", (byte) 0);
        byte[] sdata = request.getByteArrayExtra("SDATA");
        boolean terminal = cmd == (byte) 0xFB && gcd == 0x11, cardRead = cmd == 0x01 && gcd == 0x02 && jcd == 0x07;
        byte rcd = DONE;
        byte[] rdata = new byte[0];
        try
        {
            if (terminal && jcd == 0x02)
                rdata = concat(ascii(identity() + (publicKey == null ? "0" : "1") + (ipek == null ? "0" : "1")),
                        new byte[] {8}, ascii("NSAM" + version));
            else if (terminal && jcd == 0x0D)
                rdata = concat(ascii(identity()), bcd(sessionKey.length), sessionKey);
            else if (terminal && jcd == 0x04)
                rcd = injectPublicKey(new String(sdata, StandardCharsets.US_ASCII), sdata);
            else if (terminal && jcd == 0x0B)
                rdata = concat(ascii(identity() + new String(sdata, StandardCharsets.US_ASCII)
                        + HexFormat.of().withUpperCase().formatHex(keyCheck, 0, 2)), bcd(sessionKey.length), sessionKey);
            else if (terminal && jcd == 0x0C && sdata[0] == 'A')
                rcd = injectIpek(new String(sdata, StandardCharsets.US_ASCII), sdata);
            else if (terminal && jcd == 0x0C && sdata[0] == 'D')
                publicKey = ipek = null;
            else if (cardRead && ipek == null)
                rcd = NO_KEY;
            else if (cardRead)
                rdata = cardData(sdata);
            else
                rcd = FAILED;
        }
        catch (GeneralSecurityException | RuntimeException e)
        {
            rcd = FAILED;
        }
        context.sendBroadcast(new Intent("com.zendero.ezctrl.ACTION_RES_BROADCAST").putExtra("ACTION", "EVENT")
                .putExtra("PORT", port).putExtra("CMD", cmd).putExtra("GCD", gcd).putExtra("JCD", jcd)
                .putExtra("RCD", rcd).putExtra("RDATA", rcd == DONE ? rdata : new byte[0]));
    }

    /** Model (4), version (4), serial (12) and protocol (2), as every terminal answer begins. */
    private String identity()
    {
        return model + version + serial + PROTOCOL;
    }

    /** "2A", model (4), the serial's last 10, key type (4), key length (2 hex digits), then the key. */
    private byte injectPublicKey(String text, byte[] sdata)
    {
        byte[] key = Arrays.copyOfRange(sdata, 22, sdata.length);
        boolean mine = text.startsWith("2A" + model) && serial.endsWith(text.substring(6, 16))
                && Integer.parseInt(text.substring(20, 22), 16) == key.length;
        if (mine) publicKey = key;
        return mine ? DONE : FAILED;
    }

    /** "A", model (4), key slot (2), IPEK version (4), then the IPEK encrypted under the session key. */
    private byte injectIpek(String text, byte[] sdata) throws GeneralSecurityException
    {
        if (!text.startsWith("A" + model)) return FAILED;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, session.getPrivate());
        ipek = rsa.doFinal(sdata, 11, sdata.length - 11);
        return DONE;
    }

    /**
     * The read count (7 digits), the data length in BCD (2), the request's last 3 characters, then the
     * request's first 16 bytes encrypted under the IPEK, as hex text.
     */
    private byte[] cardData(byte[] sdata) throws GeneralSecurityException
    {
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ipek, "AES"));
        byte[] data = ascii(HexFormat.of().withUpperCase().formatHex(aes.doFinal(sdata, 0, 16)));
        return concat(ascii(String.format("%07d", ++reads)), bcd(data.length),
                Arrays.copyOfRange(sdata, sdata.length - 3, sdata.length), data);
    }

    private static byte[] bcd(int n)
    {
        return new byte[] {(byte) (n / 1000 % 10 << 4 | n / 100 % 10), (byte) (n / 10 % 10 << 4 | n % 10)};
    }

    private static byte[] ascii(String text)
    {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
