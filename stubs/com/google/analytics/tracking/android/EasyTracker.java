// Stand-in for the analytics library's EasyTracker, which no registry here serves. It sends
// nothing: it prints what it is given.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {

    private static final EasyTracker instance = new EasyTracker();

    public static EasyTracker getInstance() {
        return instance;
    }

    public static EasyTracker getTracker() {
        return instance;
    }

    public void activityStart(Activity activity) {
        System.out.println("Analytics: start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        System.out.println("Analytics: stop " + activity.getClass().getSimpleName());
    }

    public void sendException(String description, Throwable exception, boolean fatal) {
        System.out.println("Analytics: exception in " + description + (fatal ? " (fatal): " : ": ") + exception);
    }
}
