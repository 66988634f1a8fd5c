package com.belronix.barlinka.stub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): MainActivity under Robolectric, its host, against the EWD server stand-in.
 * Logs in as the stand-in's demo driver the way the page does, starts the queue service that the
 * app asks for, and prints what the page receives and the compliance status.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        System.out.println("== login page loaded, logging in as demo");
        host.login("demo", "demo123");
        host.startQueueService();
        System.out.println("== the page received:\n" + host.waitFor("\"ewdHistory\""));
        System.out.println("== getEwdStatus: " + host.page.getEwdStatus());
        host.close();
    }
}
