/*
 * Logs in through host.login and checks what the page receives, whether MsgQueueService starts,
 * and how later sendSyncRequest calls handle token expiry. The two expiry tests compare the
 * refresh token in LoginTask.loginResponse before and after the call, which tells a token refresh
 * apart from a fresh login.
 */
package com.belronix.barlinka.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belronix.barlinka.android.service.LoginTask;
import com.belronix.barlinka.android.service.MsgQueueService;

import org.json.JSONObject;
import org.junit.Test;

/** Login through the page's interface against the EWD server stand-in, and the tokens after it. */
public class LoginTest extends HostedTest {

    @Test
    public void goodCredentialsStartTheSession() throws Exception {
        String received = host.login("demo", "demo123");
        // The login result arrives as an itg login event with true and the server's message.
        assertTrue(received, received.contains("nativeDataReceived(\"itg\",\"login\",\"true\",\"login ok\")"));
        Intent service = shadowOf(host.activity).getNextStartedService();
        assertEquals(MsgQueueService.class.getName(), service.getComponent().getClassName());

        assertEquals("demo", page.getUserId());
        assertEquals("demo123", page.getUserPassword());
        // Login data values come back as text, so the polling rate reads "10" and lists read as
        // JSON arrays.
        assertEquals("10", page.getLoginData("updatePollingRate"));
        assertEquals("Dana", new JSONObject(page.getLoginData("userInfo")).getString("firstName"));
        assertEquals("[]", page.getLoginData("subscriptionPackages"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        String received = host.login("demo", "wrong");
        assertTrue(received, received.contains("nativeDataReceived(\"itg\",\"login\",\"false\",\"Invalid user name or password\")"));
        // A failed login must not start the queue service.
        assertEquals(null, shadowOf(host.activity).getNextStartedService());
    }

    @Test
    public void olderClientIsAskedToUpgradeAndTheApkIsDownloaded() throws Exception {
        // Raising the server's client version above the app's 1.0 makes login fail with an upgrade
        // message.
        host.server.clientVersion = 2;
        String received = host.login("demo", "demo123");
        assertTrue(received, received.contains("\"login\",\"false\",\"Current version is 1.0. Please upgrade!\")"));
        Intent install = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, for the install activity that follows
        // the download.
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(50);
            install = shadowOf(host.activity).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new java.io.File(install.getData().getPath()).length() > 0);
        assertEquals(null, shadowOf(host.activity).getNextStartedService());
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnTheNextCall() throws Exception {
        host.login("demo", "demo123");
        String refresh = LoginTask.loginResponse.getJSONObject("refreshToken").getString("value");
        host.server.expireAccessTokens();
        // The first call after expiry answers the string "null", and the retry succeeds. The
        // refresh token is unchanged, so the access token was refreshed rather than a new login
        // made.
        assertEquals("null", page.sendSyncRequest("driver/checkpullothers", "{}"));
        assertEquals(0, new JSONObject(page.sendSyncRequest("driver/checkpullothers", "{}")).getInt("resultCode"));
        assertEquals(refresh, LoginTask.loginResponse.getJSONObject("refreshToken").getString("value"));
    }

    @Test
    public void refusedRefreshLogsInAgainWithTheStoredCredentials() throws Exception {
        host.login("demo", "demo123");
        String refresh = LoginTask.loginResponse.getJSONObject("refreshToken").getString("value");
        host.server.expireAccessTokens();
        host.server.expireRefreshTokens();
        assertEquals("null", page.sendSyncRequest("driver/checkpullothers", "{}"));
        // With the refresh also refused, a changed refresh token shows that a new login was made
        // with the stored user id and password.
        assertNotEquals(refresh, LoginTask.loginResponse.getJSONObject("refreshToken").getString("value"));
        assertEquals(0, new JSONObject(page.sendSyncRequest("driver/checkpullothers", "{}")).getInt("resultCode"));
    }
}
