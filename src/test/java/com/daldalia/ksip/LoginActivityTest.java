package com.daldalia.ksip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.daldalia.ksip.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private BackendServer server;
    private final AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartAsksConsentOnce() {
        LoginActivity login = driver.launch(LoginActivity.class);
        Dialog consent = AppDriver.dialog();
        assertNotNull(consent);
        consent.findViewById(R.id.agreeButton).performClick();
        driver.run(200);
        assertTrue(login.getSharedPreferences("lhfsFile", 0).getBoolean("accepted", false));
        assertNull(AppDriver.dialog());

        ShadowDialog.reset();
        driver.launch(LoginActivity.class);
        assertNull(AppDriver.dialog());
        assertEquals(LoginActivity.class, driver.top().getClass());
    }
}
