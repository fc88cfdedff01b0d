/*
 * Tracks live activities through lifecycle callbacks: each one is pushed when created and removed
 * when destroyed. exitApp finishes every activity still tracked. The stack is also returned
 * directly to callers.
 */
package com.drasano.idepstech.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Keeps every created activity on a stack (registered in MyApplication) so the app can be closed
 * as a whole.
 */
public class ActivityController implements Application.ActivityLifecycleCallbacks {

    private static final ActivityController instance = new ActivityController();

    private final Stack<Activity> activityStack = new Stack<>();

    public static ActivityController getInstance() {
        return instance;
    }

    public Stack<Activity> getActivityStack() {
        return activityStack;
    }

    /**
     * Finishes every tracked activity; the process is left to the system.
     */
    public void exitApp() {
        // The loop runs over a copy, so removals by onActivityDestroyed cannot disturb the
        // iteration. Activities already finishing are skipped.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The stack is emptied at once; a later onActivityDestroyed for these activities finds
        // nothing to remove.
        activityStack.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStack.push(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityStack.remove(activity);
    }
}
