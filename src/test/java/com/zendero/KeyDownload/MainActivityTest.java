package com.zendero.KeyDownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    static final String NO_KEY = "암호화된 데이터 없음 = 키주입 진행 필요";

    /** The app's requests to the reader's control app with this CMD, GCD and JCD. */
    static List<Intent> requests(int cmd, int gcd, int jcd)
    {
        // Missing byte extras read as 0, so cmd 0 would also match intents without CMD. cmd is
        // cast before comparing because the extra is a signed byte: 0xFB is 251 as an int but -5
        // as a byte. gcd and jcd are compared uncast, which matches only for values up to 0x7F.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.zendero.ezctrl.ACTION_REQ_BROADCAST".equals(i.getAction())
                        && "com.zendero.ezctrl".equals(i.getPackage())
                        && i.getByteExtra("CMD", (byte) 0) == (byte) cmd && i.getByteExtra("GCD", (byte) 0) == gcd
                        && i.getByteExtra("JCD", (byte) 0) == jcd)
                .collect(Collectors.toList());
    }

    @Test
    public void opensFromTheManifestAndAsksForTerminalInformation() throws Exception
    {
        new Launch(false);
        // With no reader, the first terminal-information request (0xFB 0x11 0x02) already carries
        // PORT "KICC" right after opening.
        assertEquals("KICC", requests(0xFB, 0x11, 0x02).get(0).getStringExtra("PORT"));
    }

    @Test
    public void openTurnsGreenWhenTheReaderAnswers() throws Exception
    {
        Launch launch = new Launch(true);
        assertEquals("green", launch.colour("rl_reader_open"));
        assertEquals("", launch.text("tv_seq_r_failmsg"));
    }

    @Test
    public void openWithNoReaderSaysAfterFiveSecondsThatTheConnectionFailed() throws Exception
    {
        Launch launch = new Launch(false);
        assertEquals("grey", launch.colour("rl_reader_open"));
        // The constructor's settle runs out the app's 5 s wait, so the failure text is already on
        // screen here.
        assertEquals("장치 연결 이상 = 장치 설정 앱을 확인하세요(ALL)", launch.text("tv_seq_r_failmsg"));
    }

    @Test
    public void choosingAPortChecksTheReaderThere() throws Exception
    {
        Launch launch = new Launch(true);
        // No view has the id USB, so act selects USB in portSpinner.
        launch.act("USB");
        assertEquals("Selected Item: USB", ShadowToast.getTextOfLatestToast());
        List<Intent> checks = requests(0xFB, 0x11, 0x02);
        assertEquals("USB", checks.get(checks.size() - 1).getStringExtra("PORT"));
        assertEquals("장치 연결 이상 = 장치 설정 앱을 확인하세요(USB)", launch.text("tv_seq_r_failmsg"));
    }

    @Test
    public void readerInfoShowsVersionAndSerialAfterOpeningAndOnRequest() throws Exception
    {
        Launch launch = new Launch(true);
        assertEquals("VER : " + launch.reader.version, launch.text("tv_reader_info1"));
        assertEquals("TSN : " + launch.reader.serial, launch.text("tv_reader_info2"));
        launch.act("bt_reader_info");
        // Two requests: one from opening and one from the button.
        assertEquals(2, requests(0xFB, 0x11, 0x02).size());
        assertEquals("VER : " + launch.reader.version, launch.text("tv_reader_info1"));
        assertEquals("TSN : " + launch.reader.serial, launch.text("tv_reader_info2"));
    }

    @Test
    public void publicKeyIsDownloadedAndInjectedAndTheChainGoesOnIntoTheIpek() throws Exception
    {
        Launch launch = new Launch(true);
        launch.act("bt_pubKey_info");
        // One press runs the whole chain, so every panel in Launch.PANELS is green; the panel name
        // is the assertion message.
        for (String panel : Launch.PANELS) assertEquals(panel, "green", launch.colour(panel));
        assertEquals("키주입 완료", launch.text("tv_seq_r_failmsg"));
    }

    @Test
    public void ipekOnItsOwnIsInjectedAndCardReadShowsTheReadersData() throws Exception
    {
        Launch launch = new Launch(true);
        launch.act("bt_pubKey_info");
        launch.act("bt_deleteKey");
        launch.act("bt_ipek_info");
        assertEquals("grey", launch.colour("rl_pub_kicc"));
        for (String panel : new String[] {"rl_ipek_info", "rl_ipek_kicc", "rl_ipek_inject"})
            assertEquals(panel, "green", launch.colour(panel));
        assertEquals("키주입 완료", launch.text("tv_seq_r_failmsg"));
        assertEquals("키주입 완료", ShadowToast.getTextOfLatestToast().trim());
        launch.act("bt_CardRead");
        // The text is the assertion message, so a failure shows what tv_rdata held.
        assertTrue(launch.text("tv_rdata"), launch.text("tv_rdata").matches("[0-9A-F]{16}"));
    }

    @Test
    public void cardReadWithNoKeySaysInjectionIsNeeded() throws Exception
    {
        Launch launch = new Launch(true);
        launch.act("bt_CardRead");
        assertEquals(NO_KEY, launch.text("tv_rdata"));
        // A reply that counts data but holds fewer than 16 bytes of it leaves the screen as it was.
        byte[] shortReply = new byte[20];
        shortReply[8] = 0x16;
        launch.app.sendBroadcast(new Intent("com.zendero.ezctrl.ACTION_RES_BROADCAST").putExtra("ACTION", "EVENT")
                .putExtra("CMD", (byte) 0x01).putExtra("GCD", (byte) 0x02).putExtra("JCD", (byte) 0x07)
                .putExtra("RCD", (byte) 0x00).putExtra("RDATA", shortReply));
        // The broadcast is queued on the main looper and reaches the app only when settle runs it.
        launch.settle();
        assertEquals(NO_KEY, launch.text("tv_rdata"));
    }

    @Test
    public void deleteKeyLeavesTheReaderWithNoKey() throws Exception
    {
        Launch launch = new Launch(true);
        launch.act("bt_pubKey_info");
        launch.act("bt_deleteKey");
        assertEquals("키삭제 완료", launch.text("tv_seq_r_failmsg"));
        launch.act("bt_CardRead");
        assertEquals(NO_KEY, launch.text("tv_rdata"));
    }

    @Test
    public void cancelFinishesTheAppAndEndsTheProgram() throws Exception
    {
        Launch launch = new Launch(true);
        launch.act("bt_cancel");
        assertTrue(launch.app.isFinishing());
        // Launch's security manager catches the exit and records its status, so the test JVM keeps
        // running.
        assertEquals(Integer.valueOf(0), launch.exitStatus);
    }

    @Test
    public void unreachableKeyServerIsReported() throws Exception
    {
        Launch launch = new Launch(true);
        launch.act("no-keyserver");
        launch.act("bt_pubKey_info");
        assertEquals("오류 메세지 : 서버 통신 에러", launch.text("tv_seq_r_failmsg"));
        assertEquals("grey", launch.colour("rl_pub_kicc"));
    }

    @Test
    public void keyServerRequestsCarryTheReadersIdentityAsTheReaderGaveIt() throws Exception
    {
        Launch launch = new Launch(true);
        launch.act("bt_pubKey_info");
        String identity = launch.reader.model + launch.reader.version + launch.reader.serial;
        // The public key request is the header, VAN code 1400, then model, version and serial
        // exactly as the reader reported them.
        assertTrue(launch.kicc.received.get(0).startsWith("0557KICC00POS010010" + "1400" + identity));
        // In the IPEK request, the same identity begins at offset 75.
        assertTrue(launch.kicc.received.get(1).substring(75).startsWith(identity));
    }

    @Test
    public void smatroAsksForVanCode2005AndTakesTheIpekFromKftc() throws Exception
    {
        Launch launch = new Launch(true);
        launch.act("rb_smatro");
        launch.act("bt_pubKey_info");
        assertEquals(1, launch.kicc.received.size());
        // Offsets 19 to 23 hold the VAN code, right after the 19-character header.
        assertEquals("2005", launch.kicc.received.get(0).substring(19, 23));
        assertTrue(launch.kftc.received.get(0).startsWith("0617KICC00POS"));
        assertEquals("green", launch.colour("rl_ipek_inject"));
    }

    @Test
    public void injectButtonsDoNothingBeforeADownload() throws Exception
    {
        Launch launch = new Launch(true);
        launch.act("bt_pubKey_inject");
        launch.act("bt_ipek_inject");
        // Neither public key injection (JCD 0x04) nor IPEK injection (JCD 0x0C) is requested
        // before anything is downloaded.
        assertEquals(0, requests(0xFB, 0x11, 0x04).size() + requests(0xFB, 0x11, 0x0C).size());
    }
}
