/*
 * Stand-in for the card network's key server, which can't be reached from here. It listens on this machine
 * (loopback) and answers the app's public key and IPEK requests as the app reads them. Its keys are its own:
 * an RSA key pair, whose public modulus it issues for injection, and a base key from which it derives each
 * reader's IPEK by the reader's serial; the IPEK goes out encrypted under the reader's session key.
 */
package keyserver;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyServerStandIn implements Closeable
{
    static final String PUBLIC_KEY_HEADER = "0557KICC00POS010010";
    static final String IPEK_HEADER = "0617KICC00POS0100000788888   KICC      32  KICC_RND                        ";
    static final List<String> VAN_CODES = List.of("1400", "2005");
    static final String KEY_TYPE = "0001", KEY_SLOT = "01", IPEK_VERSION = "0001", UNKNOWN = "9999";

    public final String host;
    public final int port;
    /** Each request as it came, oldest first. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final byte[] publicKey;
    private final byte[] baseKey = new byte[16];

    public KeyServerStandIn() throws IOException, GeneralSecurityException
    {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        host = server.getInetAddress().getHostAddress();
        port = server.getLocalPort();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        byte[] modulus = ((RSAPublicKey) generator.generateKeyPair().getPublic()).getModulus().toByteArray();
        publicKey = Arrays.copyOfRange(modulus, modulus.length - 128, modulus.length);
        new SecureRandom().nextBytes(baseKey);
        Thread thread = new Thread(this::serve, "key server stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** One request a connection: its first 4 digits give the length of the rest. */
    private void serve()
    {
        while (!server.isClosed())
        {
            try (Socket client = server.accept())
            {
                client.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(client.getInputStream());
                byte[] length = new byte[4];
                in.readFully(length);
                byte[] rest = new byte[Integer.parseInt(new String(length, StandardCharsets.US_ASCII))];
                in.readFully(rest);
                String request = new String(length, StandardCharsets.US_ASCII) + new String(rest, StandardCharsets.US_ASCII);
                received.add(request);
                client.getOutputStream().write(answer(request).getBytes(StandardCharsets.US_ASCII));
            }
            catch (IOException | GeneralSecurityException | RuntimeException e)
            {
                // that connection ends unanswered; a closed server ends the loop
            }
        }
    }

    /**
     * The request's header (19), the return code (4), then for the public key: model (4), the serial's last
     * 10, key type (4), key length (2 hex digits) and the key as hex text; for the IPEK: model (4), key slot
     * (2), IPEK version (4) and the encrypted IPEK as hex text. Led by the length of the rest (4 digits).
     */
    String answer(String request) throws GeneralSecurityException
    {
        String code = UNKNOWN, body = "";
        if (request.startsWith(PUBLIC_KEY_HEADER) && VAN_CODES.contains(request.substring(19, 23)))
        {
            // the VAN code, then model (4), version (4), serial (12), protocol (2), key length, session key
            code = "0000";
            body = request.substring(23, 27) + request.substring(33, 43) + KEY_TYPE
                    + String.format("%02X", publicKey.length) + HexFormat.of().withUpperCase().formatHex(publicKey);
        }
        else if (request.startsWith(IPEK_HEADER))
        {
            // model (4), version (4), serial (12), protocol (2), two 4-byte fields, key length, session key
            int at = IPEK_HEADER.length();
            byte[] sessionKey = HexFormat.of().parseHex(request.substring(at + 34));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, sessionKey), RSAKeyGenParameterSpec.F4)));
            code = "0000";
            body = request.substring(at, at + 4) + KEY_SLOT + IPEK_VERSION
                    + HexFormat.of().withUpperCase().formatHex(rsa.doFinal(ipekFor(request.substring(at + 8, at + 20))));
        }
        String rest = request.substring(4, 19) + code + body;
        return String.format("%04d", rest.length()) + rest;
    }

    /** The reader's IPEK: its serial under the base key. */
    private byte[] ipekFor(String serial) throws GeneralSecurityException
    {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(baseKey, "HmacSHA256"));
        return Arrays.copyOf(mac.doFinal(serial.getBytes(StandardCharsets.US_ASCII)), 16);
    }

    @Override
    public void close() throws IOException
    {
        server.close();
    }
}
