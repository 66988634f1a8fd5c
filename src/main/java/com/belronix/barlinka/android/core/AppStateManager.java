package com.belronix.barlinka.android.core;

import com.belronix.barlinka.android.service.LoginTask;

/** The signed-in session's state, which login sets in LoginTask. */
public class AppStateManager {

    /** The app starts signed out. */
    public static void init() {
        clear();
    }

    /** Drops the session's state, so nothing of one driver's session serves the next. */
    public static void clear() {
        LoginTask.loginResponse = null;
        LoginTask.userProperties = null;
        LoginTask.loginTime = null;
        LoginTask.loggedIn.set(false);
    }
}
