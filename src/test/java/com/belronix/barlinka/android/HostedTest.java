package com.belronix.barlinka.android;

import com.belronix.barlinka.android.js.WebBridge;
import com.belronix.barlinka.stub.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A started MainActivity against the EWD server stand-in, and the page's ItgTpt interface. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    AppHost host;
    WebBridge page;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        page = host.page;
    }

    @After
    public void stopHost() throws Exception {
        host.close();
    }
}
