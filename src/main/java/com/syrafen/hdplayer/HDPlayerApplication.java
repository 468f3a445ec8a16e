/*
 * Process-wide application object that installs the crash handler, publishes itself for static
 * access, and follows activity lifecycles. A counter of started activities decides foreground and
 * background. The first start turns the app foreground and calls MainActivity to open its session.
 * The stop that brings the count back to zero turns it background and calls MainActivity to close
 * it. A list of resumed activities lets getApplicationContext hand back the most recently resumed
 * activity instead of the plain application context. The volume defaults to 50 and is kept in
 * memory only.
 */
package com.syrafen.hdplayer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.syrafen.hdplayer.activities.MainActivity;

import java.util.ArrayList;

public class HDPlayerApplication extends Application {
    private int volume = 50;

    private boolean isForeground;

    private int activityCount;

    public int getVolume() {
        return volume;
    }

    public void setVolume(int vol) {
        volume = vol;
    }

    public boolean isAppOnForeground(){
        return isForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        // sharedApp returns null until this line has run.
        self = this;
    }

    private static HDPlayerApplication self;
    public static HDPlayerApplication sharedApp() {
        return self;
    }

    private static ArrayList<Activity> resumedActivities = new ArrayList<Activity>();
    @Override
    public Context getApplicationContext() {
        // When no activity is resumed, for example between a pause and the next resume, the real
        // application context is returned.
        if (resumedActivities.size()==0) {
            return super.getApplicationContext();
        } else {
            // Activities are appended on resume, so the last element is the most recently resumed
            // one.
            return resumedActivities.get(resumedActivities.size()-1);
        }
    }

    private ActivityLifecycleCallbacks activityLifecycleCallbacks
            = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // When one activity opens another, the new one starts before the old one stops. The
            // count therefore goes 1, 2, 1 and never reaches 0, so moving between screens does not
            // look like going to the background.
            activityCount++;
            if (!isForeground) {
                Log.d("HDPlayerApplication", "isForeground--------------->");
                isForeground = true;
                MainActivity.openSessionWhenForeground();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The guard keeps a repeated resume of the same activity from adding a second entry.
            if (!resumedActivities.contains(activity)) {
                resumedActivities.add(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Removing on pause, not on stop, keeps paused activities out of
            // getApplicationContext's result.
            if (resumedActivities.contains(activity)) {
                resumedActivities.remove(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityCount--;
            if (activityCount == 0) {
                Log.d("HDPlayerApplication", "isBackgroud!!!!!!!!!!!!!!!!!!!!");
                isForeground = false;
                MainActivity.closeSessionWhenNotPlay();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };
}
