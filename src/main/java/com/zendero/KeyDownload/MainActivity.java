/*
 * Runs a card reader's key download by talking to a separate controller app over broadcasts, and
 * to a VAN server over a TCP socket. Most buttons build a request Intent with CMD/GCD/JCD bytes
 * and an SDATA payload, addressed to package com.zendero.ezctrl. GetEvent receives the reply
 * through ESReceiver and, on success, starts the next step by calling the next button's click
 * handler. The chain runs: reader public key info, server exchange on pubKeyDownThread, public key
 * injection, IPEK info, a second server exchange, then IPEK injection. Fields such as
 * pubKey_send_string, rcvPubData and rcvPubKeyFlag carry data between these steps and between the
 * UI and worker threads.
 */
package com.zendero.KeyDownload;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zendero.common.Util;
import com.zendero.receiver.ESReceiver;
import com.zendero.receiver.ESReceiverListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Implements ESReceiverListener so that the ESReceiver registered in onCreate can hand every
 * controller reply to GetEvent.
 */
public class MainActivity extends AppCompatActivity implements ESReceiverListener {

    /**
     * Turns green once the reader answers the connection check (JCD 0x02).
     */
    private RelativeLayout rl_open;

    /**
     * Step panels: init resets each of the six pub/ipek panels to grey, and each one turns green
     * when its step succeeds.
     */
    private RelativeLayout rl_form;
    private RelativeLayout rl_pub_info;
    private RelativeLayout rl_pub_kicc;
    private RelativeLayout rl_pub_inject;
    private RelativeLayout rl_ipek_info;
    private RelativeLayout rl_ipek_kicc;
    private RelativeLayout rl_ipek_inject;
    private RelativeLayout rl_reader_info;
    private TextView tv_reader_info1;
    private TextView tv_reader_info2;

    private TextView tv_failmsg;

    private Button bt_pubKey_info ;
    private Button bt_pubKey_van ;
    private Button bt_pubKey_inject;
    private Button bt_ipek_info;
    private Button bt_ipek_van ;
    private Button bt_ipek_inject ;
    private Button bt_conn ;
    private Button bt_cardRead;
    private Button bt_info;
    private RadioButton rb_kicc;
    private RadioButton rb_smatro;
    private RadioButton rb_real;
    private RadioButton rb_test;
    private Button bt_deleteKey;

    private ImageButton bt_cancel;

    private boolean realFlag = true;
    private TextView tv_rdata;
    /**
     * Version and serial text taken from the reader info reply; init_info clears them.
     */
    private String r_ver;
    private String r_tsn;

    ArrayAdapter<CharSequence> adapter;
    /**
     * Sent as the PORT extra on every request; the spinner entry "ALL" is stored as "KICC", and
     * WaitHandler maps it back for display.
     */
    private String selectedPort = "";
    private ESReceiver esReceiver;
    /**
     * Requests go out on EMReqAction, and replies are received by filtering on EMResAction.
     */
    private String EMReqAction = "com.zendero.ezctrl.ACTION_REQ_BROADCAST";
    private String EMResAction = "com.zendero.ezctrl.ACTION_RES_BROADCAST";
    Spinner portSpinner;
    /**
     * Posts the delayed "device connection" warning (what 99) when no reply arrives in time.
     */
    private WaitHandler waitHandler;

    /**
     * Parse buffers for the reader replies; GetEvent allocates fresh ones for each public key or
     * IPEK reply.
     */
    byte[] modelcode = new byte[4];
    byte [] version = new byte[4];
    byte [] serialNum = new byte[12];
    byte [] protocol = new byte[2];
    byte [] pubKeyLenBcd = new byte[2];
    byte[] PubSessionKey;

    String error_msg = "";
    /**
     * Set only by the download thread after a "0000" server code, and cleared when a public key
     * download starts; the inject buttons refuse to run while it is false.
     */
    boolean rcvPubKeyFlag = false;
    /**
     * Full server reply as text; the inject buttons slice it at fixed character offsets.
     */
    String rcvPubData;
    String rcvPubmidDataStr;
    byte[] rcvPubKICC;
    boolean usbReadyFlag = false;
    /**
     * Tells GetEvent whether a JCD 0x0C success means key deletion or IPEK injection, since both
     * use the same command.
     */
    boolean deleteFlag = false;


    // VAN 서버 정보
    String vancode_kicc = "1400";
    String vancode_smatro = "2009";
    String vancode_kftc = "2005";
    String ip_kicc = "203.0.113.21";
    String ip_kftc = "203.0.113.10";
    String ip_smatro = "";
    String ip_kicc_test = "203.0.113.55";
    String ip_kftc_test = "203.0.113.145";
    String ip_smatro_test = "";
    int port_kicc = 9400;
    int port_kftc = 8009;
    /**
     * One socket field shared by every pubKeyDownThread; each run assigns it and closes it in its
     * finally block.
     */
    private Socket soc;


    /**
     * The download thread returns at once unless this is non-null and non-empty. The info and
     * delete buttons set it to a 2048-byte array, and the public key reply replaces it with a
     * slice.
     */
    byte[] pubKey_info;
    /**
     * Body appended to the server header. It is built by GetEvent from the latest public key or
     * IPEK info reply.
     */
    String pubKey_send_string;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        rl_open = findViewById(R.id.rl_reader_open);

        rl_form = findViewById(R.id.rl_form);
        rl_pub_info = findViewById(R.id.rl_pub_info);
        rl_pub_kicc = findViewById(R.id.rl_pub_kicc);
        rl_pub_inject= findViewById(R.id.rl_pub_inject);
        rl_ipek_info = findViewById(R.id.rl_ipek_info);
        rl_ipek_kicc = findViewById(R.id.rl_ipek_kicc);
        rl_ipek_inject = findViewById(R.id.rl_ipek_inject);
        tv_failmsg = findViewById(R.id.tv_seq_r_failmsg);
        tv_reader_info1 = findViewById(R.id.tv_reader_info1);
        tv_reader_info2 = findViewById(R.id.tv_reader_info2);

        bt_pubKey_info = findViewById(R.id.bt_pubKey_info);
        bt_pubKey_van = findViewById(R.id.bt_pubKey_van);
        bt_pubKey_inject = findViewById(R.id.bt_pubKey_inject);
        bt_ipek_info = findViewById(R.id.bt_ipek_info);
        bt_ipek_van = findViewById(R.id.bt_ipek_van);
        bt_ipek_inject = findViewById(R.id.bt_ipek_inject);
        rb_kicc = findViewById(R.id.rb_kicc);
        rb_smatro = findViewById(R.id.rb_smatro);
        rb_real = findViewById(R.id.rb_real);
        rb_test = findViewById(R.id.rb_test);


        bt_cancel = findViewById(R.id.bt_cancel);
        bt_deleteKey = findViewById(R.id.bt_deleteKey);
        tv_rdata = findViewById(R.id.tv_rdata);

        portSpinner = findViewById(R.id.portSpinner);
        adapter = ArrayAdapter.createFromResource(this,
                R.array.port_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        portSpinner.setAdapter(this.adapter);

        // Reads the first entry before any listener is attached, so the starting port is set
        // directly here.
        portSpinner.setSelection(0, true);
        selectedPort = portSpinner.getSelectedItem().toString();
        if(selectedPort.equals("ALL")) selectedPort = "KICC";
        waitHandler = new WaitHandler();

        portSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                Toast.makeText(parent.getContext(), "PORT: " + item, Toast.LENGTH_SHORT).show();
                checkConnect();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Calling setOnItemSelectedListener again replaces the listener above, because a view
        // keeps one listener. Selecting an item therefore updates selectedPort and re-runs the
        // connection check.
        portSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String item = parent.getItemAtPosition(position).toString();
                Toast.makeText(parent.getContext(), "Selected Item: " + item, Toast.LENGTH_SHORT).show();

                if(item.equals("ALL")) selectedPort = "KICC";
                else selectedPort = item;
                checkConnect();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Returning true consumes the long click, so nothing else handles it.
        rl_form.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View v) {
                return true;
            }

        });

        // Starts the public key chain. The reply (JCD 0x0D) leads GetEvent to click bt_pubKey_van.
        bt_pubKey_info.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Cleared so that the later JCD 0x0C success is reported as an injection, not a
                // deletion.
                deleteFlag = false;
                init();
                pubKey_info = new byte[2048];

                byte CAT = (byte) 0xFB;
                byte GCD = 0x11;
                byte JCD = 0x0D;
                byte[] sendData = "".getBytes();

                Intent intent = new Intent(EMReqAction);
                intent.setPackage("com.zendero.ezctrl");
                intent.putExtra("PORT", selectedPort);
                intent.putExtra("PACKAGE", getPackageName());
                intent.putExtra("ACTION", "ReqCmd");
                intent.putExtra("CMD", CAT);
                intent.putExtra("GCD", GCD);
                intent.putExtra("JCD", JCD);
                intent.putExtra("SDATA", sendData);
                MainActivity.this.getApplicationContext().sendBroadcast(intent);
                // The warning fires after 5 seconds unless GetEvent removes message 99 on a
                // successful JCD 0x0D reply.
                waitHandler.sendEmptyMessageDelayed(99, 5000);
            }
        });

        bt_pubKey_van.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Cleared first so an inject click cannot reuse an older server reply while this
                // download is running.
                rcvPubKeyFlag = false;

                // Type 1 selects the public key header and server in pubKeyDownThread.
                new pubKeyDownThread(1).start();
            }
        });

        bt_pubKey_inject.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Injection needs a completed server download; otherwise the click does nothing.
                if( !rcvPubKeyFlag) return;
                if( rcvPubData.length() <= 0) return;
                if( rcvPubKICC==null) return;


                // 서버 응답에서 공개키 주입 데이터 추출
                rcvPubmidDataStr= rcvPubData.substring(23, 43);
                // Reply characters 23–26 hold the model, 27–36 the serial, 37–40 the key type and
                // 41–42 the length. From 43 on, the key follows as a hex string.
                String pubKeyModel= rcvPubData.substring(23, 27);
                String pubKeySerial= rcvPubData.substring(27, 37);
                String pubKeyType= rcvPubData.substring(37, 41);
                String pubKeyLength= rcvPubData.substring(41, 43);
                // 나머지는 HEX 문자열로 된 키 데이터
                byte[] pubKeyData= Util.HexToByteArray(rcvPubData.substring(43, rcvPubData.length()));

                // Payload is 22 ASCII bytes ("2A" plus 20 reply characters) followed by raw key
                // bytes. For example, 512 hex characters after offset 43 give 256 bytes, so len =
                // 278.
                String sendDataStr = "2A" + pubKeyModel + pubKeySerial + pubKeyType + pubKeyLength;
                int len = sendDataStr.getBytes().length + pubKeyData.length;

                byte[] sendData = new byte[len];
                System.arraycopy(sendDataStr.getBytes(), 0, sendData, 0, sendDataStr.getBytes().length);
                System.arraycopy(pubKeyData, 0, sendData, sendDataStr.getBytes().length, pubKeyData.length);

                byte CAT = (byte) 0xFB;
                byte GCD = 0x11;
                byte JCD = 0x04;

                Intent intent = new Intent(EMReqAction);
                intent.setPackage("com.zendero.ezctrl");
                intent.putExtra("PORT", selectedPort);
                intent.putExtra("ACTION", "REQCMD");
                intent.putExtra("CMD", CAT);
                intent.putExtra("GCD", GCD);
                intent.putExtra("JCD", JCD);
                intent.putExtra("SDATA", sendData);
                MainActivity.this.getApplicationContext().sendBroadcast(intent);
            }
        });

        bt_cardRead = findViewById(R.id.bt_CardRead);
        bt_cardRead.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                tv_rdata.setText("");
                // Fixed test values: trade number 1004 and order id "0788888", formatted by
                // cardReadSendData.
                String sendData = cardReadSendData(1004,"0788888");
                byte CAT = 0x01;
                byte GCD = 0x02;
                byte JCD = 0x07;
                byte[] sendDataArr = sendData.getBytes();

                Intent intent = new Intent(EMReqAction);
                intent.setPackage("com.zendero.ezctrl");
                intent.putExtra("PORT", selectedPort);
                intent.putExtra("ACTION", "ReqCmd");
                intent.putExtra("CMD", CAT);
                intent.putExtra("GCD", GCD);
                intent.putExtra("JCD", JCD);
                intent.putExtra("SDATA", sendDataArr);
                MainActivity.this.getApplicationContext().sendBroadcast(intent);
            }
        });

        bt_info = findViewById(R.id.bt_reader_info);
        bt_info.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                init_info();
                // Re-sends the connection check, and its JCD 0x02 reply fills the VER/TSN fields
                // that init_info just cleared.
                checkConnect();
            }
        });

        bt_ipek_info.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {

                String vancode;
                // Any selection other than rb_kicc sends the KFTC VAN code, including rb_smatro.
                if (rb_kicc.isChecked())
                    vancode = vancode_kicc;
                else
                    vancode = vancode_kftc;

                byte CAT = (byte) 0xFB;
                byte GCD = 0x11;
                byte JCD = 0x0B;
                // The four ASCII digits of the VAN code form the whole payload. The reply (JCD
                // 0x0B) leads GetEvent to click bt_ipek_van.
                byte[] sendData = vancode.getBytes();

                Intent intent = new Intent(EMReqAction);
                intent.setPackage("com.zendero.ezctrl");
                intent.putExtra("PORT", selectedPort);
                intent.putExtra("ACTION", "ReqCmd");
                intent.putExtra("CMD", CAT);
                intent.putExtra("GCD", GCD);
                intent.putExtra("JCD", JCD);
                intent.putExtra("SDATA", sendData);
                MainActivity.this.getApplicationContext().sendBroadcast(intent);
            }
        });

        bt_ipek_van.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Type 2 selects the IPEK header and picks the KICC or KFTC server from the radio
                // buttons.
                new pubKeyDownThread(2).start();
            }
        });

        bt_ipek_inject.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                if( !rcvPubKeyFlag) return;
                if( rcvPubData.length() <= 0) return;
                if( rcvPubKICC==null) return;

                // 서버 응답에서 IPEK 주입 데이터 추출
                rcvPubmidDataStr= rcvPubData.substring(23, 43);

                String pubKeyModel= rcvPubData.substring(23, 27);
                // IPEK version comes from reply characters 29–32, and characters 27–28 are
                // skipped. The hex key starts at 33.
                String ipekVer= rcvPubData.substring(29, 33);

                // 나머지는 HEX 문자열로 된 키 데이터
                byte[] pubKeyData= Util.HexToByteArray(rcvPubData.substring(33, rcvPubData.length()));

                // Payload prefix is 11 ASCII characters ("A", 4-character model, "31", 4-character
                // version), followed by the decoded key bytes.
                String sendDataStr = "A" + pubKeyModel + "31" + ipekVer;
                int len = sendDataStr.getBytes().length + pubKeyData.length;

                byte[] sendData = new byte[len];
                System.arraycopy(sendDataStr.getBytes(), 0, sendData, 0, sendDataStr.getBytes().length);
                System.arraycopy(pubKeyData, 0, sendData, sendDataStr.getBytes().length, pubKeyData.length);

                byte CAT = (byte) 0xFB;
                byte GCD = 0x11;
                byte JCD = 0x0C;

                Intent intent = new Intent(EMReqAction);
                intent.setPackage("com.zendero.ezctrl");
                intent.putExtra("PORT", selectedPort);
                intent.putExtra("ACTION", "ReqCmd");
                intent.putExtra("CMD", CAT);
                intent.putExtra("GCD", GCD);
                intent.putExtra("JCD", JCD);
                intent.putExtra("SDATA", sendData);
                MainActivity.this.getApplicationContext().sendBroadcast(intent);
            }
        });


        bt_cancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // finish alone would leave the process running; System.exit(0) ends it right
                // after.
                finish();
                System.exit(0);
            }
        });

        bt_deleteKey.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Set so that GetEvent reports the shared JCD 0x0C success as a deletion.
                deleteFlag = true;
                init();
                pubKey_info = new byte[2048];

                String vancode;
                if (rb_kicc.isChecked())
                    vancode = "D1400310001";
                else
                    vancode = "D2005310001";

                byte CAT = (byte) 0xFB;
                byte GCD = 0x11;
                byte JCD = 0x0C;
                byte[] sendData = vancode.getBytes();

                Intent intent = new Intent(EMReqAction);
                intent.setPackage("com.zendero.ezctrl");
                intent.putExtra("PORT", selectedPort);
                intent.putExtra("PACKAGE", getPackageName());
                intent.putExtra("ACTION", "ReqCmd");
                intent.putExtra("CMD", CAT);
                intent.putExtra("GCD", GCD);
                intent.putExtra("JCD", JCD);
                intent.putExtra("SDATA", sendData);
                MainActivity.this.getApplicationContext().sendBroadcast(intent);
            }
        });

        // Registered here and unregistered in onDestroy, so replies reach GetEvent for the whole
        // life of the activity.
        esReceiver = new ESReceiver();
        esReceiver.setOnListener(this);
        IntentFilter filter = new IntentFilter(EMResAction);
        registerReceiver(esReceiver,filter);
    }




    @Override
    protected void onResume() {
        super.onResume();
        // Checks the reader again each time the activity returns to the foreground.
        checkConnect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resets panels and pending warnings each time the activity becomes visible.
        init();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(esReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    void init_info(){
        tv_reader_info1.setText("VER : ");
        tv_reader_info2.setText("TSN : ");
        r_ver = "";
        r_tsn = "";
    }

    /**
     * Resets all step panels and messages. It also drops pending handler messages 99 and 98, so a
     * stale timeout cannot show a warning during a new run.
     */
    void init(){
        rl_pub_info.setBackgroundColor(Color.parseColor("#e0e0e0"));
        rl_pub_kicc.setBackgroundColor(Color.parseColor("#e0e0e0"));
        rl_pub_inject.setBackgroundColor(Color.parseColor("#e0e0e0"));
        rl_ipek_info.setBackgroundColor(Color.parseColor("#e0e0e0"));
        rl_ipek_kicc.setBackgroundColor(Color.parseColor("#e0e0e0"));
        rl_ipek_inject.setBackgroundColor(Color.parseColor("#e0e0e0"));
        tv_failmsg.setText("");
        tv_rdata.setText("");
        tv_failmsg.setVisibility(View.GONE);
        error_msg = "";
        waitHandler.removeMessages(99);
        waitHandler.removeMessages(98);
    }

    /**
     * Returns lowercase hex, two characters per byte. It prefixes "0" and keeps the last two
     * characters, so 0x0A gives "0a" and 0xFF gives "0ff", then "ff". Null or empty input returns
     * null, which string concatenation in GetEvent renders as the text "null".
     */
    public String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);

            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }
        return sb.toString();
    }

    /**
     * XOR of all bytes, for example {0x01, 0x03} gives 0x02; an empty array gives 0.
     */
    public byte getLrc(byte[] data)
    {
        byte lrc = 0;
        for (byte b : data)
        {
            lrc ^= b;
        }
        return lrc;
    }

    /**
     * Sends the connection check (JCD 0x02) with an empty payload. Each call schedules its own
     * 5-second warning, and only a successful JCD 0x02 reply removes message 99.
     */
    public void checkConnect(){
        byte CAT = (byte) 0xFB;
        byte GCD = 0x11;
        byte JCD = 0x02;
        byte[] sendData = "".getBytes();

        Intent intent = new Intent(EMReqAction);
        intent.setPackage("com.zendero.ezctrl");
        intent.putExtra("PORT", selectedPort);
        intent.putExtra("PACKAGE", getPackageName());
        intent.putExtra("ACTION", "ReqCmd");
        intent.putExtra("CMD", CAT);
        intent.putExtra("GCD", GCD);
        intent.putExtra("JCD", JCD);
        intent.putExtra("SDATA", sendData);
        MainActivity.this.getApplicationContext().sendBroadcast(intent);
        waitHandler.sendEmptyMessageDelayed(99, 5000);
    }

    /**
     * Created in onCreate on the UI thread, so it runs on the main looper and can touch views.
     * Only what 99 is handled.
     */
    class WaitHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 99)
            {
                String dev= selectedPort;
                // Reverses the "ALL" to "KICC" mapping made when the port was chosen, so the
                // message shows the spinner's label.
                if(dev.equals("KICC")) dev= "ALL";

                tv_failmsg.setVisibility(View.VISIBLE);
                tv_failmsg.setTextColor(Color.BLUE);
                tv_failmsg.setText("장치 연결 이상 = 장치 설정 앱을 확인하세요(" + dev + ")");
            }
        }
    }


    @Override
    public void GetEvent(String port, byte cmd, byte gcd, byte jcd, byte result, byte[] data) {
        try {
            // 1. 단말정보
            if (cmd == (byte) 0xFB && gcd == 0x11 && jcd == 0x02  && result == 0x00)
            {

                rl_open.setBackgroundColor(Color.GREEN);
                waitHandler.removeMessages(99);
                // Reply layout: 0–3 model, 4–7 version, 8–19 serial. Byte 24 gives the length of
                // optional trailing data that starts at 25.
                if(data.length > 25){
                    String readerInfo = new String(data);
                    String model = readerInfo.substring(0, 4);
                    String version = readerInfo.substring(4, 8);
                    String serialNo = readerInfo.substring(8, 20);
                    r_ver = version;
                    r_tsn = serialNo;
                    tv_reader_info1.setText("VER : " + r_ver);
                    tv_reader_info2.setText("TSN : " + r_tsn);

                    int length = Byte.toUnsignedInt(data[24]);
                    if (length > 0) {
                        byte[] nsamCpuVersion = new byte[data.length - 25];
                        System.arraycopy(data, 25, nsamCpuVersion, 0, data.length - 25);
                    }
                }

            }

            // 2. 공개키 전송요청
            if (cmd == (byte) 0xFB && gcd == 0x11 && jcd == 0x0D  && result == 0x00)
            {
                // Cancels the 5-second warning scheduled by bt_pubKey_info.
                waitHandler.removeMessages(99);
                rl_pub_info.setBackgroundColor(Color.GREEN);

                // Gives the download thread a non-empty pubKey_info. A reply shorter than 11 bytes
                // makes copyOfRange throw, because the start index would exceed the end.
                pubKey_info = Arrays.copyOfRange(data, 8, data.length-3);

                modelcode = new byte[4];
                version = new byte [4];
                serialNum = new byte[12];
                protocol = new byte [2];
                pubKeyLenBcd = new byte[2];

                // Layout: 0–3 model, 4–7 version, 8–19 serial, 20–21 protocol, 22–23 key length in
                // BCD, and the key from 24 to the end.
                System.arraycopy(data, 0 ,modelcode ,0 ,4 );
                System.arraycopy(data, 4 ,version ,0 ,4);
                System.arraycopy(data, 8 ,serialNum ,0 ,12);
                System.arraycopy(data, 20 ,protocol ,0 ,2 );
                System.arraycopy(data, 22 ,pubKeyLenBcd ,0 ,2 );
                PubSessionKey = Arrays.copyOfRange(data, 24, data.length);

                // The first four fields go in as raw text and the length and key as hex. For a
                // 256-byte key the body is 22 + 4 + 512 = 538 characters.
                pubKey_send_string = new String(modelcode) + new String(version) + new String(serialNum)  + new String(protocol) + byteArrayToHex(pubKeyLenBcd) + byteArrayToHex(PubSessionKey);

                // Runs the type 1 server download as if its button had been pressed.
                bt_pubKey_van.callOnClick();
            }

            // 3. 공개키 주입
            if (cmd == (byte) 0xFB && gcd == 0x11 && jcd == 0x04  && result == 0x00)
            {
                Toast.makeText(this, "공개키 주입 완료", Toast.LENGTH_SHORT).show();
                rl_pub_inject.setBackgroundColor(Color.GREEN);
                // Public key injection done, so the chain moves on to requesting IPEK info.
                bt_ipek_info.callOnClick();
            }

            // 4. IPEK 전송요청
            if (cmd == (byte) 0xFB && gcd == 0x11 && jcd == 0x0B  && result == 0x00)
            {
                rl_ipek_info.setBackgroundColor(Color.GREEN);

                // 0-3 모델, 4-7 버전, 8-19 시리얼, 20-21 프로토콜, 22-25 / 26-29 각 4바이트, 30-31 키 길이(BCD), 32- 키

                modelcode = new byte[4];
                version = new byte [4];
                serialNum = new byte[12];
                protocol = new byte [2];
                byte [] mac = new byte[4];
                byte [] mac_length = new byte[4];
                pubKeyLenBcd = new byte[2];

                System.arraycopy(data, 0 ,modelcode ,0 ,4 );
                System.arraycopy(data, 4 ,version ,0 ,4);
                System.arraycopy(data, 8 ,serialNum ,0 ,12);
                System.arraycopy(data, 20 ,protocol ,0 ,2);
                System.arraycopy(data, 22 ,mac ,0 ,4 );
                System.arraycopy(data, 26 ,mac_length ,0 ,4 );
                System.arraycopy(data, 30 ,pubKeyLenBcd ,0 ,2 );
                PubSessionKey = Arrays.copyOfRange(data, 32, data.length);

                // Same idea as the public key body, but with the extra 4-byte mac and mac_length
                // fields kept as text before the hex length and key.
                pubKey_send_string = new String(modelcode) + new String(version) + new String(serialNum)  + new String(protocol) + new String(mac) + new String(mac_length) + byteArrayToHex(pubKeyLenBcd) + byteArrayToHex(PubSessionKey);

                // Runs the type 2 server download.
                bt_ipek_van.callOnClick();
            }

            // 5. 키주입 / 키삭제 완료
            if (cmd == (byte) 0xFB && gcd == 0x11 && jcd == 0x0C  && result == 0x00)
            {
                if(deleteFlag)
                {
                    Toast.makeText(this, "키삭제 완료 ", Toast.LENGTH_LONG).show();
                    tv_failmsg.setVisibility(View.VISIBLE);
                    tv_failmsg.setTextColor(Color.BLUE);
                    tv_failmsg.setText("키삭제 완료");
                }
                else
                {
                    Toast.makeText(this, "키주입 완료 ", Toast.LENGTH_LONG).show();
                    rl_ipek_inject.setBackgroundColor(Color.GREEN);
                    tv_failmsg.setVisibility(View.VISIBLE);
                    tv_failmsg.setTextColor(Color.BLUE);
                    tv_failmsg.setText("키주입 완료");
                }
                // Cleared after either outcome, so the next JCD 0x0C reply counts as an injection
                // unless delete is pressed again.
                deleteFlag = false;
            }

            // Card read reply. Result 0x00 or 0x02 is accepted.
            if (cmd == (byte) 0x01 && gcd == 0x02 && jcd == 0x07  && (result == 0x00 || result == 0x02))
            {
                if(data.length > 10) {
                    byte[] dataLenAry = new byte[]{data[7], data[8]};
                    // Bytes 7–8 are BCD digits, so {0x00, 0x16} gives "0016" and then 16.
                    int dataLen = Integer.parseInt(BCDtoString(dataLenAry));

                    // Needs at least 28 bytes so that the 16-byte copy from offset 12 stays in
                    // range.
                    if (dataLen > 0 && data.length >= 28) {
                        byte [] isam = new byte[40];
                        System.arraycopy(data, 12 ,isam ,0 ,16 );
                        tv_rdata.setText(new String(isam, "EUC-KR"));
                    }
                }
                else
                {
                    // Shown when the reply has 10 bytes or fewer, meaning no encrypted data came
                    // back.
                    tv_rdata.setText("암호화된 데이터 없음 = 키주입 진행 필요");
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * One-shot worker that sends pubKey_send_string to the VAN server behind a fixed header. On a
     * "0000" reply it stores the reply and clicks the matching inject button on the UI thread.
     * Type 1 is the public key and any other value is IPEK.
     */
    class pubKeyDownThread extends Thread{

        byte [] sendData = new byte[1024];
        int type;
        public pubKeyDownThread(int type){
            this.type = type;
        }

        @Override
        public void run() {
            String serverIp = "";
            int serverPort = 0;
            // Type 1 always uses the KICC server (real or test); only the VAN code in its header
            // follows the radio choice.
            if (rb_real.isChecked())
                serverIp = ip_kicc;
            else
                serverIp = ip_kicc_test;
            serverPort = port_kicc;


            try {
                // Exits silently, with no message, if no key info request has been made yet.
                if(pubKey_info == null || pubKey_info.length <= 0)
                    return;

                String headerString;
                if( type==1 ) {
                    soc = new Socket(serverIp, serverPort);
                    // A 5-second read timeout. A SocketTimeoutException lands in the catch below
                    // and shows the server error.
                    soc.setSoTimeout(5*1000);

                    if (rb_kicc.isChecked()) {
                        headerString = "0557KICC00POS010010" + vancode_kicc;
                    } else {
                        headerString = "0557KICC00POS010010" + vancode_kftc;
                    }
                }
                else {
                    if (rb_kicc.isChecked()) {
                        if (rb_real.isChecked())
                            serverIp = ip_kicc;
                        else
                            serverIp = ip_kicc_test;

                        serverPort = port_kicc;
                    } else {
                        if (rb_real.isChecked())
                            serverIp = ip_kftc;
                        else
                            serverIp = ip_kftc_test;

                        serverPort = port_kftc;
                    }

                    soc = new Socket(serverIp, serverPort);
                    soc.setSoTimeout(5*1000);

                    // Fixed header for IPEK requests. The VAN choice affects only the server
                    // address here.
                    headerString = "0617KICC00POS0100000788888   KICC      32  KICC_RND                        ";
                }

                String sendString = headerString + pubKey_send_string;

                byte[] sendByte = sendString.getBytes();
                // A request longer than 1024 bytes makes this copy throw, which is caught below as
                // a server error.
                System.arraycopy(sendByte ,0 ,sendData ,0 ,sendByte.length );

                BufferedOutputStream bos = new BufferedOutputStream(soc.getOutputStream());
                bos.write(sendByte);
                bos.flush();

                // Receive

                byte[] receiveBytes = new byte[2048];

                BufferedInputStream bis = new BufferedInputStream(soc.getInputStream());
                // A single read must hold the whole reply. A read of -1 (end of stream) or fewer
                // than 6 bytes is treated as a failure.
                int readByte = bis.read(receiveBytes);

                if( readByte < 6 ) {
                    Log.e("@@@", "ENQ FAIL1");
                    throw new Exception("ENQ FAIL1");
                }

                // Stored for the inject buttons, which read it on the UI thread after the posted
                // Runnable runs.
                rcvPubData = new String(Arrays.copyOf(receiveBytes, readByte));
                rcvPubKICC = Arrays.copyOf(receiveBytes, readByte);

                // 응답코드 (19-22)
                String returnCode = new String(Arrays.copyOfRange(receiveBytes, 19, 23));
                if(returnCode.equals("0000")) {
                    // Set before the UI post, so the inject button's guard passes when it is
                    // clicked.
                    rcvPubKeyFlag = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (type == 1) {
                                rl_pub_kicc.setBackgroundColor(Color.GREEN);
                                bt_pubKey_inject.callOnClick();
                            } else {
                                rl_ipek_kicc.setBackgroundColor(Color.GREEN);
                                bt_ipek_inject.callOnClick();
                            }
                        }
                    });
                }
                else {
                    // 실패
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(type == 1)
                            {

                            }
                            else
                            {

                            }
                        }
                    });
                }
            }
            catch (Exception e) {
                // Reached on connect failure, timeout, short reply or an oversized request.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_failmsg.setVisibility(View.VISIBLE);
                        tv_failmsg.setTextColor(Color.RED);
                        tv_failmsg.setText("오류 메세지 : 서버 통신 에러");
                    }
                });
                e.printStackTrace();
            }
            finally {
                // Closes the shared socket field whether or not the exchange succeeded.
                try { if (soc != null) soc.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Byte sum that wraps modulo 256, for example {0x80, 0x90} gives 0x10. len must not exceed
     * aSource.length.
     */
    byte calc_chk_sum(byte[] aSource, int len)
    {
        byte  nSum=0;
        for(int i=0;i<len;i++)
            nSum += aSource[i];
        return nSum;
    }

    /**
     * Builds a 47-character request: "00", 14 date-time digits in the device time zone, the
     * 12-digit trade number, the 16-character order id, then "212".
     */
    public String cardReadSendData(int tradeNo, String orderId)
    {
        String sendData = "";
        sendData += "0";
        sendData += "0";
        // yyyyMMddHHmmss
        String dateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
        sendData += dateTime;

        // 12자리 0 채움
        sendData += ("000000000000" + tradeNo).substring(("000000000000" + tradeNo).length()-12, ("000000000000" + tradeNo).length());

        // 16자리 0 채움
        sendData += ("000000000000000" + orderId).substring(("000000000000000" + orderId).length()-16, ("000000000000000" + orderId).length());

        sendData += "212";
        return sendData;
    }


    /**
     * Appends each nibble as a decimal number, high nibble first, for example {0x12, 0x34} gives
     * "1234". A nibble above 9 appends two digits, so 0x0A gives "010".
     */
    public static String BCDtoString(byte[] bcd) {
        StringBuilder sb = new StringBuilder(bcd.length * 2);
        for (int i = 0; i < bcd.length; i++) {
            sb.append((byte) ((bcd[i] & 0xF0) >> 4));
            sb.append((byte) (bcd[i] & 0x0F));
        }
        return sb.toString();
    }

    /**
     * Required by ESReceiverListener; the device list is not used here.
     */
    @Override
    public void GetDeviceList(ArrayList<String> arrayList) {

    }



}
