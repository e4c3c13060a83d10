package com.zendero.KeyDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: opens the app with the stand-ins of stubs/ answering, does the user's actions given in
 * -Dactions (space-separated, in order; see Launch.act) and prints the screen after each; at the end it
 * saves target/screen.png. Run by: mvn -q test -Dtest=Start -Dactions="..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void run() throws Exception
    {
        Launch launch = new Launch(true);
        System.out.println("== opened\n" + launch.screen());
        for (String action : System.getProperty("actions", "").trim().split("\\s+"))
        {
            if (action.isEmpty()) continue;
            launch.act(action);
            if (launch.exitStatus != null)
            {
                System.out.println("== " + action + "\nthe app finished and called System.exit(" + launch.exitStatus + "): the program ends");
                return;
            }
            System.out.println("== " + action + "\n" + launch.screen());
        }
        launch.png(new File("target/screen.png"));
        System.out.println("== screen saved: target/screen.png");
    }
}
