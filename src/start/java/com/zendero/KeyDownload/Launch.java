package com.zendero.KeyDownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendero.ezctrl.ReaderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;

import keyserver.KeyServerStandIn;

/**
 * One run of the app under Robolectric, as the start command and the tests drive it: MainActivity opened
 * from the manifest's launcher entry, with the reader stand-in answering on port KICC (the app's "ALL") and
 * two key server stand-ins, KICC's and KFTC's, on this machine, where the "VAN 서버 정보" fields point.
 */
public class Launch
{
    static final String[] PANELS = {"rl_reader_open", "rl_pub_info", "rl_pub_kicc", "rl_pub_inject",
            "rl_ipek_info", "rl_ipek_kicc", "rl_ipek_inject"};

    public final ReaderStandIn reader;
    public final KeyServerStandIn kicc, kftc;
    public final MainActivity app;
    /** What the app gave System.exit; null while it runs. */
    public Integer exitStatus;

    public Launch(boolean withReader) throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        reader = withReader ? new ReaderStandIn("KICC") : null;
        if (reader != null) reader.attach(application);
        kicc = new KeyServerStandIn();
        kftc = new KeyServerStandIn();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        app = (MainActivity) Robolectric.buildActivity(main, launcher).setup().get();
        app.ip_kicc = app.ip_kicc_test = kicc.host;
        app.ip_kftc = app.ip_kftc_test = kftc.host;
        app.port_kicc = kicc.port;
        app.port_kftc = kftc.port;
        settle();
    }

    /**
     * Presses a button or checks a radio button by its id, chooses a port by its name in portSpinner, or,
     * as "no-keyserver", takes both key servers off; then lets the app settle.
     */
    public void act(String action) throws Exception
    {
        View view = view(action);
        if (view != null) click(view);
        else if (action.equals("no-keyserver")) { kicc.close(); kftc.close(); }
        else choosePort(action);
        if (exitStatus == null) settle();
    }

    private void click(View view)
    {
        SecurityManager guard = new SecurityManager()
        {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status)
            {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        };
        System.setSecurityManager(guard);
        try { view.performClick(); }
        catch (SecurityException e) { if (exitStatus == null) throw e; }
        finally { System.setSecurityManager(null); }
    }

    private void choosePort(String name)
    {
        Spinner spinner = app.portSpinner;
        for (int i = 0; i < spinner.getCount(); i++)
        {
            if (spinner.getItemAtPosition(i).toString().equals(name)) { spinner.setSelection(i); return; }
        }
        throw new IllegalArgumentException("no view, port or stand-in action named " + name);
    }

    /**
     * Delivers the broadcasts, waits for the key server threads, and runs out the app's 5 s wait where
     * nothing answered; twice, for a wait that the first round began.
     */
    public void settle() throws InterruptedException
    {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 2; round++)
        {
            do main.idle(); while (joinKeyServerThreads());
            main.idleFor(Duration.ofMillis(5000));
        }
        do main.idle(); while (joinKeyServerThreads());
    }

    private static boolean joinKeyServerThreads() throws InterruptedException
    {
        boolean any = false;
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread instanceof MainActivity.pubKeyDownThread) { thread.join(); any = true; }
        }
        return any;
    }

    /** The view of that id name; null where there is none. */
    public View view(String name)
    {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id == 0 ? null : app.findViewById(id);
    }

    public String text(String id)
    {
        return ((TextView) view(id)).getText().toString().trim();
    }

    public String colour(String id)
    {
        int colour = ((ColorDrawable) view(id).getBackground()).getColor();
        return colour == Color.GREEN ? "green" : colour == Color.parseColor("#e0e0e0") ? "grey" : String.format("#%08X", colour);
    }

    /** Each step panel's colour, the reader info, tv_seq_r_failmsg when shown, tv_rdata and the latest toast. */
    public String screen()
    {
        StringBuilder screen = new StringBuilder();
        for (String panel : PANELS) screen.append(panel).append(": ").append(colour(panel)).append("  ");
        screen.append("\n").append(text("tv_reader_info1")).append("  ").append(text("tv_reader_info2"));
        if (view("tv_seq_r_failmsg").getVisibility() == View.VISIBLE)
            screen.append("\ntv_seq_r_failmsg: ").append(text("tv_seq_r_failmsg"));
        screen.append("\ntv_rdata: ").append(text("tv_rdata"));
        return screen.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast()).toString();
    }

    public void png(File file) throws Exception
    {
        View root = app.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
