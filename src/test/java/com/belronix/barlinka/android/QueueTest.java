/*
 * Runs MsgQueueService against the test server after a login. Page requests take effect locally at
 * once and are queued, and the tests wait for the queue to drain before checking what the server
 * stored or the app state. Event times are built from NOW in the Brisbane zone, so expected time
 * strings can be compared exactly. Other tests cover location fixes and pings, app download, sync
 * and web requests, and the exit paths on declaration and destroy.
 */
package com.belronix.barlinka.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.belronix.barlinka.android.service.EwdCompliance;
import com.belronix.barlinka.android.service.LoginTask;
import com.belronix.barlinka.android.service.MsgQueueService;
import com.belronix.barlinka.android.service.SessionManager;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The message queue, the background pass and the EWD, location, update and exit jobs against the stand-in. */
public class QueueTest extends HostedTest {
    /**
     * Truncated to whole seconds because iso() formats without milliseconds, so any time built
     * from NOW formats to exactly the text sent; for example, 1234567 ms becomes 1234000.
     */
    static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    MsgQueueService service;

    void loginAndStartQueue() throws Exception {
        host.login("demo", "demo123");
        service = host.startQueueService();
        // Waits until the page has received ewdHistory data before the test goes on.
        host.waitFor("\"ewdHistory\"");
    }

    /** Up to 30 seconds: a wake of the queue's thread can be lost, and it then sleeps out its 10 seconds. */
    void waitUntil(Callable<Boolean> condition) throws Exception {
        // Runs up to 600 passes of 50 ms, then checks the condition once more after the loop, so a
        // timeout fails the assertion.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            host.received();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    int waiting() throws Exception {
        return new JSONObject(page.getUnsentMessages(10)).getInt("waiting");
    }

    /**
     * The XXX in the pattern gives an offset such as +10:00, the same pattern as
     * ApiUtil.DateParser.
     */
    static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        f.setTimeZone(java.util.TimeZone.getTimeZone("Australia/Brisbane"));
        return f.format(new Date(time));
    }

    static String event(long id, String type, double hoursAgo) throws Exception {
        // hoursAgo becomes milliseconds before NOW, so 6 gives NOW minus 21,600,000 ms. The event
        // is wrapped as workRestEvent with the Standard option.
        return new JSONObject().put("workRestEvent", new JSONObject().put("eventId", id).put("eventType", type)
                .put("workRestOption", "Standard").put("startTime", iso(NOW - (long) (hoursAgo * 3600000)))).toString();
    }

    @Test
    public void queuedEventsApplyAtOnceAndAreSentInOrder() throws Exception {
        loginAndStartQueue();
        assertEquals("true", page.sendRequest("driver/createevent", 101, event(101, "Work", 6)));
        assertEquals("true", page.sendRequest("driver/createevent", 103, event(103, "Rest", 1)));
        assertEquals("true", page.sendRequest("driver/createevent", 102, event(102, "Rest", 2)));
        // 103 was sent before 102, yet it is reported as both the maximum id and the last entry.
        assertEquals(103, page.getMaxEwdEventId());
        assertEquals(103, new JSONObject(page.getLastEwdEntry()).getJSONObject("workRestEvent").getLong("eventId"));
        page.sendRequest("driver/deleteevent", 103, "{\"eventId\":103}");
        // The update body gains an eventId of 102 next to the new workRestEvent, which moves the
        // event's start to 3 hours ago.
        page.sendRequest("driver/updateevent", 102, event(102, "Rest", 3).replace("{\"workRestEvent", "{\"eventId\":102,\"workRestEvent"));
        assertEquals(102, new JSONObject(page.getEwdEntryByEventId(102)).getJSONObject("workRestEvent").getLong("eventId"));
        // With 103 deleted, 102 is now the last entry, and it carries the updated start time.
        assertEquals(iso(NOW - 3 * 3600000), page.getLastEwdEntry().replaceAll(".*\"startTime\":\"([^\"]*)\".*", "$1"));

        waitUntil(() -> waiting() == 0);
        // The server ends with two events: 101 first, then 102 at its updated time.
        JSONArray stored = host.server.ewd("demo").getJSONArray("workRestEvents");
        assertEquals(2, stored.length());
        assertEquals(101, stored.getJSONObject(0).getLong("eventId"));
        assertEquals(iso(NOW - 3 * 3600000), stored.getJSONObject(1).getString("startTime"));
        // The first history day is the date part, yyyy-MM-dd, of the work event from 6 hours ago.
        assertEquals(iso(NOW - 6 * 3600000).substring(0, 10),
                new JSONObject(page.getEwdHistory()).getJSONArray("workRestEventsDayList").getString(0));
    }

    @Test
    public void answersOfTheServerAreApplied() throws Exception {
        loginAndStartQueue();
        // Six requests of different kinds are queued without waiting, and their effects are
        // checked only once the queue is empty.
        page.sendRequest("driver/updatepassword", 0, "{\"newPassword\":\"secret-2\"}");
        page.sendRequest("driver/updatedrivinglicence", 0, "{\"drivingLicence\":\"0009999\",\"placeOfIssue\":\"VIC\"}");
        page.sendRequest("driver/updateotherdetails", 0, "{\"firstName\":\"Dani\",\"lastName\":\"Driver\"}");
        page.sendRequest("driver/confirmpullothers", 0, "{\"confirmed\":true}");
        page.sendRequest("driver/check2uplaststatus", 0, "{\"twoUpUdi\":\"NSW-0005678\"}");
        page.sendRequest("compliance/reporttransfer", 0, "{\"officerEmail\":\"officer@example.test\"}");
        waitUntil(() -> waiting() == 0);
        assertEquals("secret-2", page.getUserPassword());
        JSONObject userInfo = LoginTask.loginResponse.getJSONObject("userInfo");
        assertEquals("0009999", userInfo.getString("drivingLicence"));
        assertEquals("Dani", userInfo.getString("firstName"));
        // confirmpullothers with confirmed set to true shows up as agreeDownloadFromOtherEWD in
        // the user properties.
        assertTrue(LoginTask.userProperties.getBoolean("agreeDownloadFromOtherEWD"));
        String received = host.received();
        assertTrue(received, received.contains("nativeDataReceived(\"itg\",\"profile\",\"password\",\"\")"));
        assertTrue(received, received.contains("nativeDataReceived(\"itg\",\"2upstatus\",\"NSW-0005678\",\"\")"));
        // The toast mentioning TX-1 is awaited separately, after the other checks.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("TX-1"));
    }

    @Test
    public void refusedMessageStaysAtTheHeadAndLaterOnesWait() throws Exception {
        loginAndStartQueue();
        // The empty password body is the refused message, and the event queued after it must not
        // be sent.
        page.sendRequest("driver/updatepassword", 0, "{}");
        page.sendRequest("driver/createevent", 101, event(101, "Work", 1));
        // A fixed half-second pause is used instead of waitUntil, because the expected state is
        // that nothing more happens.
        Thread.sleep(500);
        JSONObject queue = new JSONObject(page.getUnsentMessages(10));
        assertEquals(2, queue.getInt("waiting"));
        assertEquals("driver/updatepassword", queue.getJSONArray("list").getJSONObject(0).getString("url"));
        // Zero stored events shows that the later createevent was held back as well.
        assertEquals(0, host.server.ewd("demo").getJSONArray("workRestEvents").length());
    }

    @Test
    public void backgroundPassRefreshesAndUploads() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-27.4698);
        fix.setLongitude(153.0251);
        fix.setTime(NOW);
        LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        // The fix is set before login, so the first background pass already has a last known
        // location.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        loginAndStartQueue();
        assertNotNull(SessionManager.getPreference("ewd-rules"));
        // After the pass there are two subscription packages, whereas LoginTest sees [] right
        // after login.
        assertEquals(2, new JSONArray(page.getLoginData("subscriptionPackages")).length());
        String received = host.waitFor("\"address\"");
        assertTrue(received, received.contains("nativeDataReceived(\"itg\",\"location\",\"address\",{"));
        // The address text is the fix's coordinates with hemisphere letters, so -27.4698 becomes
        // 27.4698°S.
        assertEquals("27.4698°S 153.0251°E", new JSONObject(page.getCurrentAddress()).getString("address"));
        // The boot line of the device log reaching the server shows that the pass uploaded the
        // logs.
        waitUntil(() -> host.server.userLogs.toString().contains("app start version=1.0"));
    }

    @Test
    public void undeclaredEventsAndCompliance() throws Exception {
        loginAndStartQueue();
        page.sendRequest("driver/createevent", 101, event(101, "Work", 6));
        page.sendRequest("driver/createevent", 102, event(102, "Rest", 1));
        // Before any declaration, the first undeclared event is 101, from six hours ago.
        assertEquals(iso(NOW - 6 * 3600000), page.getFirstNonDeclaredEventStartTime());
        // Declaring up to event 101 moves the first undeclared start to event 102, from one hour
        // ago.
        page.sendRequest("driver/declaration", 0, "{\"lastEventId\":101,\"userLogout\":false}");
        assertEquals(iso(NOW - 3600000), page.getFirstNonDeclaredEventStartTime());
        waitUntil(() -> waiting() == 0);
        // The declared event id comes back with the driver's EWD from the server.
        EwdCompliance.refresh();
        assertEquals(iso(NOW - 3600000), page.getFirstNonDeclaredEventStartTime());

        JSONObject status = new JSONObject(page.getEwdStatus());
        assertEquals(0, status.getInt("resultCode"));
        assertEquals("noBreach", status.getString("breachLevel"));
        // 102, the latest event, is a Rest event, which matches the current status.
        assertEquals("Rest", status.getString("currentStatus"));
        assertEquals(0, new JSONObject(page.getEwdInvestigationAid()).getJSONArray("data").length());
    }

    @Test
    public void syncAndWebRequests() throws Exception {
        host.login("demo", "demo123");
        JSONObject answer = new JSONObject(page.sendSyncRequest("driver/checkpullothers", "{}"));
        assertEquals(0, answer.getInt("resultCode"));
        assertFalse(answer.getBoolean("pulled"));
        // The full URL is given here, not a path relative to the API as sendSyncRequest takes.
        String web = page.sendWebRequest(host.server.apiUrl() + "util/geocode/reverse", "{\"latitude\":1,\"longitude\":2}");
        assertEquals(1, new JSONObject(web).getInt("resultCode"));
        // Port 1 on the loopback address refuses the connection, and the failure comes back as
        // text starting with Exception: and the exception's class.
        assertTrue(page.sendWebRequest("http://127.0.0.1:1/none", "{}").startsWith("Exception:java.net.ConnectException"));
    }

    @Test
    public void locationFixesAreFilteredCountedAndPinged() throws Exception {
        loginAndStartQueue();
        LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        // A first fix, one too inaccurate, one too fast (11 km in 20 s), then 499 m in 50 s.
        for (Location fix : new Location[] {fix(-27.4698, 153.0251, 10, NOW), fix(-27.4698, 153.0251, 900, NOW + 10000),
                fix(-27.5698, 153.0251, 10, NOW + 20000), fix(-27.4653, 153.0251, 10, NOW + 50000)}) {
            // The updates were asked for every 30 seconds.
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
            Thread.sleep(20);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
        host.received();
        // Only the first and last fixes count, and they are about 0.0045° of latitude apart,
        // printed as 499 m. In ApiUtil's formats, any distance under 1000 prints as whole metres
        // and any span under a minute prints as 0h 00m.
        assertTrue(page.getTravelSummary(), page.getTravelSummary().startsWith("travelled 499 m in 0h 00m"));
        waitUntil(() -> host.server.pings.size() == 1);
        String gprmc = host.server.pings.get(0).getJSONObject("deviceInfo").getJSONObject("gps").getString("gprmc");
        // GPRMC writes latitude as degrees and minutes. 27.4698° is 27° plus 0.4698 × 60 =
        // 28.188', hence 2728.188000,S, and 153.0251° gives 15301.506000,E in the same way.
        assertTrue(gprmc, gprmc.matches("\\$GPRMC,\\d{6},A,2728\\.188000,S,15301\\.506000,E,.*"));

        // Fixes every 30 ms with pings due every 100 ms: a ping each 100 ms, not only the first.
        Constructor<?> make = Class.forName("com.belronix.barlinka.android.service.MyLocationListener").getDeclaredConstructor(long.class);
        // setAccessible lets the test call the constructor whatever its access.
        make.setAccessible(true);
        // The listener is built outside the LocationManager, so fixes are fed straight to
        // onLocationChanged.
        LocationListener listener = (LocationListener) make.newInstance(100L);
        for (int i = 1; i <= 10; i++) {
            listener.onLocationChanged(fix(-27.4653, 153.0251, 10, NOW + 50000 + i * 1000));
            Thread.sleep(30);
        }
        // Ten fixes 30 ms apart span about 300 ms, so at least two more pings than the earlier one
        // are expected, three in total.
        waitUntil(() -> host.server.pings.size() >= 3);
    }

    /**
     * Builds a GPS fix with the given position, accuracy in metres and time. Elapsed realtime is
     * left for the caller to set.
     */
    static Location fix(double lat, double lon, float accuracy, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        return l;
    }

    @Test
    public void appUpdateDownloadsAndInstalls() throws Exception {
        // Only the server's own download address is accepted.
        assertEquals("Download address not allowed", page.installAppFromUrl("https://downloads.other.example/app.apk"));
        // null means the download was accepted. The install activity starts later, so the test
        // polls for it.
        assertEquals(null, page.installAppFromUrl(host.server.downloadUrl()));
        waitUntil(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Saved in the app's own folder, not in shared storage.
        assertTrue(install.getData().getPath(), install.getData().getPath().startsWith(host.activity.getExternalFilesDir(null).getPath()));
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network gives the no-connection message even for the allowed
        // address.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("No internet connection", page.installAppFromUrl(host.server.downloadUrl()));
    }

    @Test
    public void declarationWithLogoutEndsTheAppOnceSent() throws Exception {
        loginAndStartQueue();
        // lastEventId 0 with userLogout set to true asks the app to exit once the declaration has
        // been sent.
        page.sendRequest("driver/declaration", 0, "{\"lastEventId\":0,\"userLogout\":true}");
        waitUntil(() -> host.activity.isFinishing());
        // The queue service stops itself along with the finishing activity.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopExitOnDeclarationCancelsTheExit() throws Exception {
        loginAndStartQueue();
        // The tokens expire before the declaration is queued, and the exit is cancelled right
        // after it. Once the queue has drained, including a later event, the activity must still
        // be running.
        host.server.expireAccessTokens();
        page.sendRequest("driver/declaration", 0, "{\"lastEventId\":0,\"userLogout\":true}");
        page.stopExitOnUserDeclear();
        page.sendRequest("driver/createevent", 101, event(101, "Work", 1));
        waitUntil(() -> waiting() == 0);
        assertFalse(host.activity.isFinishing());
    }

    @Test
    public void destroyLogsOut() throws Exception {
        loginAndStartQueue();
        host.controller.destroy();
        // Destroying the activity clears the session, so login data reads null, polling stops and
        // the service stops itself.
        assertEquals(null, page.getLoginData("updatePollingRate"));
        assertFalse(MsgQueueService.isPolling());
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }
}
