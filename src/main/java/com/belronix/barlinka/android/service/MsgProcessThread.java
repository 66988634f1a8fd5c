/*
 * A background loop that drains the persistent outgoing message queue to the server, then does
 * housekeeping and sleeps. Each cycle retries the compliance-rule and subscription refreshes until
 * each has succeeded once. It then sends queued messages one at a time, deleting each only after
 * resultCode 0 and stopping the batch at the first failure or token refresh, so that message is
 * retried next cycle. After that it refreshes the address, sends diagnostics and sleeps.
 * requestStop and wakeThread interrupt the sleep; when the loop ends, the service stops and
 * MainActivity closes.
 */
package com.belronix.barlinka.android.service;

import com.belronix.barlinka.android.MainActivity;
import com.belronix.barlinka.android.util.ApiUtil;

import org.json.JSONObject;

class MsgProcessThread extends Thread {
    /**
     * The constructor takes seconds, e.g. 30 becomes 30000 ms of sleep between cycles.
     */
    private int intervalMillis = 0;
    private MsgQueueService service;
    /**
     * Cleared from another thread by requestStop, or inside the loop after a declaration sent at
     * logout.
     */
    private volatile boolean running = true;

    protected volatile boolean wakeUp = false;

    public MsgProcessThread(MsgQueueService service, int interval) {
        DeviceInfo.log("MsgProcessThread", "queueInterval=" + interval);
        this.service = service;
        intervalMillis = interval * 1000;
        running = true;
    }

    /**
     * The interrupt ends a sleep early. A thread in the middle of a request finishes that message,
     * because the inner loop checks the flag only between messages.
     */
    protected void requestStop() {
        running = false;
        wakeThread(false);
    }

    /**
     * If the thread is not sleeping, the interrupt flag stays set. The Thread.interrupted check
     * before the sleep then clears it and skips one sleep, so the next cycle starts at once.
     */
    protected void wakeThread(boolean immediately) {
        wakeUp = immediately;
        try {
            interrupt();
        } catch (Exception ex) {
        }
    }

    @Override
    public void run() {
        DeviceInfo.log("MsgProcessThread", "start run");
        Object[] msg = null;
        MsgQueueDbHelper dbHelper = null;

        // Runs once per thread start, before the first cycle.
        LoginTask.checkOtherEwdPull();
        boolean complianceRulesOk = false;
        boolean subscriptionsRefreshOk = false;
        String cmd = null;

        while (running) {

            // refresh compliance rules if we haven't
            if (!complianceRulesOk) {
                // Retried every cycle until it returns true once, and the subscription fetch below
                // works the same way.
                complianceRulesOk = EwdCompliance.refresh();
            }
            if(!subscriptionsRefreshOk) {
                subscriptionsRefreshOk = SubscriptionManager.fetchSubscriptionPackages();
            }
            cmd = null;
            try {
                dbHelper = new MsgQueueDbHelper();
                while (running) {
                    // Peeking does not remove the row. It stays queued until deleteMessage after a
                    // successful reply, so a failure or crash leaves it to be sent again.
                    msg = dbHelper.peekNextMessage();
                    if (msg == null) {
                        break;
                    }
                    // Each row holds the id, the API path used as the command, and the JSON
                    // parameter text.
                    long msgId = (Long) msg[0];
                    cmd = (String) msg[1];
                    JSONObject params = ApiUtil.parseJson((String) msg[2]);
                    JSONObject result = LoginTask.requestJson(cmd, params, true);
                    // A null result means the access token was just refreshed. The loop leaves the
                    // batch and the same message is resent next cycle.
                    if (result == null) {
                        // token refreshed
                        break;
                    } else {
                        int resultCode = result.optInt("resultCode", -1);
                        // Any non-zero code stops the batch and is kept as lastError. Only a
                        // failed ping triggers a toast.
                        if (resultCode != 0) {
                            // handle error
                            MsgQueueService.lastError = result.toString();
                            if ("ping".equals(cmd)) {
                                DeviceInfo.showToast("Barlinka server communication error !");
                            }
                            break;
                        } else {
                            // Some commands mirror the accepted change into local state before the
                            // row is deleted. The new password replaces the stored one used for
                            // re-login, and licence and profile fields are patched into
                            // loginResponse.userInfo; then the web layer is told.
                            MsgQueueService.lastError = null;
                            if ("driver/updatepassword".equals(cmd)) {
                                LoginTask.password = params.optString("newPassword");
                                MainActivity.sendToWeb("itg","profile","password","",false);
                            } else if ("driver/updatedrivinglicence".equals(cmd)) {
                                JSONObject userinfo = LoginTask.loginResponse.optJSONObject("userInfo");
                                userinfo.put("drivingLicence", params.optString("drivingLicence"));
                                userinfo.put("placeOfIssue", params.optString("placeOfIssue"));
                                String photo = params.optString("licencePhoto");
                                if (!ApiUtil.isEmpty(photo)) {
                                    userinfo.put("drivingLicencePhoto", photo);
                                    userinfo.put("drivingLicencePhotoType", params.optString("licencePhotoType"));
                                }
                                MainActivity.sendToWeb("itg","profile","licence","",false);
                            }
                            else if ("driver/updateotherdetails".equals(cmd)) {
                                JSONObject userinfo = LoginTask.loginResponse.optJSONObject("userInfo");
                                userinfo.put("firstName", params.optString("firstName"));
                                userinfo.put("lastName", params.optString("lastName"));
                                userinfo.put("dateOfBirth", params.optString("dateOfBirth"));
                                userinfo.put("baseLocation", params.optString("baseLocation"));
                                userinfo.put("baseLocationTimeZone", params.optString("baseLocationTimeZone"));
                                String photo = params.optString("profilePhoto");
                                if (!ApiUtil.isEmpty(photo)) {
                                    userinfo.put("profilePhoto", photo);
                                    userinfo.put("profilePhotoType", params.optString("profilePhotoType"));
                                }
                                MainActivity.sendToWeb("itg","profile","details","",false);
                            }

                            else if ("driver/confirmpullothers".equals(cmd)) {
                                boolean confirmed = params.optBoolean("confirmed");
                                if (confirmed) {
                                    LoginTask.setAgreeDownload();
                                }
                            }
                            else if ("driver/check2uplaststatus".equals(cmd)) {
                                MainActivity.sendToWeb("itg","2upstatus",""+params.optString("twoUpUdi"),result.optString("lastStatus"),false);
                            }
                            else if ("compliance/reporttransfer".equals(cmd)) {
                                LoginTask.sendReport(params, result.optString("resultMessage"));
                            }

                            dbHelper.deleteMessage(msgId, cmd, params);
                            MsgQueueService.sentCount++;
                            // A declaration sent after logout ends the loop. Diagnostics and sleep
                            // are skipped, because both check running.
                            if ("driver/declaration".equals(cmd)
                                    && MsgQueueService.userLogout) {
                                running = false;

                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Network errors or unreadable rows also abort the batch. cmd is null if the
                // failure came before the first message was read.
                if ("ping".equals(cmd)) {
                    DeviceInfo.showToast("Barlinka server connection error !");
                }
                MsgQueueService.lastError = ApiUtil.exceptionMessage(ex);
                DeviceInfo.log("MsgProcessThread", "process all Msg failed:"
                        + ApiUtil.exceptionMessage(ex));
            }

            try {
                // Address lookup failures are ignored so they never stop the loop.
                LocationService.updateAddress();
            } catch (Exception ignored) {
            }

            // try to send error log
            try {
                if (running) {
                    wakeUp = false;
                    DeviceInfo.logDiagnostics();
                }
            } catch (Exception ex) {
                DeviceInfo.log("MsgProcessThread", "sendLogToServer error:" + ex.getMessage());
            }

            if (running && !Thread.interrupted()) {
                try {
                    DeviceInfo.log("MsgProcessThread", "sleep [" + intervalMillis + "] ...");
                    // An interrupt during the sleep is caught, and the loop goes back to check
                    // running.
                    Thread.sleep(intervalMillis);
                    DeviceInfo.log("MsgProcessThread", "sleep wakeup");
                } catch (Exception ex) {
                    DeviceInfo.log("MsgProcessThread", "sleep interrupted.");
                }
            }
        }
        DeviceInfo.log("MsgProcessThread", "finish run");
        try {
            // Both shutdown steps swallow any Throwable so a failure in one does not prevent the
            // other.
            service.stopSelf();
        } catch (Throwable ex) {
        }
        try {
            MainActivity.instance.finish();
        } catch (Throwable ex) {
        }
    }
}
