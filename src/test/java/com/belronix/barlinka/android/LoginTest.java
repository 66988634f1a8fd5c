package com.belronix.barlinka.android;

import static org.junit.Assert.assertTrue;

import com.belronix.barlinka.stub.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void goodCredentialsLogIn() throws Exception {
        String page = host.login("demo", "demo123");
        System.out.println(page);
        assertTrue(page, page.contains("nativeDataReceived(\"itg\",\"login\",\"true\",\"login ok\")"));
    }
}
