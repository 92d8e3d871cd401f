/*
 * The start command (see README): runs the backend stand-in, launches the manifest's launcher
 * activity under Robolectric with the real AppController, follows the activities the app starts,
 * then prints the screen it reaches and writes its picture to target/start.png.
 */
package com.daldalia.ksip;

import android.app.Activity;

import com.daldalia.ksip.activity.LoginActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        try {
            AppDriver driver = new AppDriver();
            driver.launch(LoginActivity.class);
            driver.run(Long.getLong("start.millis", 3000));
            Activity screen = driver.top();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            for (String text : AppDriver.texts(screen)) {
                System.out.println("  " + text);
            }
            new File("target").mkdirs();
            AppDriver.picture(screen, "target/start.png");
            System.out.println("Picture: target/start.png");
        } finally {
            server.stop();
        }
    }
}
