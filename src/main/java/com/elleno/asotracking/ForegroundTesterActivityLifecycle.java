/*
 * Tracks whether the app is in the foreground by counting started minus stopped activities across
 * the whole application. The first start queues a launch event. When the count reaches zero, a
 * delayed handler message marks the app as backgrounded after ten seconds, and the next start
 * after that queues a resume event. Any start before the timer fires cancels it, so short absences
 * send nothing.
 */
package com.elleno.asotracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

class ForegroundTesterActivityLifecycle implements Application.ActivityLifecycleCallbacks, Handler.Callback
{
    private boolean mDidPostLaunchEvent = false;
    /**
     * Started minus stopped activities; zero means no activity is visible.
     */
    private int mForegroundActivityCount = 0;
    private boolean mIsInBackground = false;
    private Handler mHandler = null;
    
    private final int BACKGROUND_SESSION_TIMER_DID_FIRE = 1;
    /**
     * Milliseconds the app must stay away before a return counts as a resume.
     */
    private final int BACKGROUND_SESSION_MINIMUM_DURATION = 10000;
    
    ForegroundTesterActivityLifecycle(Application application)
    {
        application.registerActivityLifecycleCallbacks(this);
        // The Handler binds to the looper of the constructing thread, which must have one;
        // lifecycle callbacks arrive on the main thread.
        mHandler = new Handler(this);
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity)
    {
        mForegroundActivityCount += 1;
        
        // Cancels a pending background timer. If the user leaves at 0 s and returns at 5 s, no
        // resume is sent; returning at 12 s sends one, because the timer set the flag at 10 s.
        mHandler.removeMessages(BACKGROUND_SESSION_TIMER_DID_FIRE);
        
        if ( mDidPostLaunchEvent == false )
        {
            mDidPostLaunchEvent = true;
            mIsInBackground = false;
            
            ForegroundTester.queueLaunchEvent(activity.getApplication());
        }
        else
        {
            if ( mIsInBackground == true )
            {
                mIsInBackground = false;
                ForegroundTester.queueResumeEvent(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        mForegroundActivityCount -= 1;
        
        if ( mForegroundActivityCount == 0 )
        {
            // The delay uses uptime, so time the device spends in deep sleep does not count toward
            // the ten seconds.
            Message message = Message.obtain(mHandler, BACKGROUND_SESSION_TIMER_DID_FIRE, 0, 0);
            mHandler.sendMessageAtTime(message , SystemClock.uptimeMillis() + BACKGROUND_SESSION_MINIMUM_DURATION);
        }
    }

    @Override
    public boolean handleMessage(Message message)
    {
        switch ( message.what )
        {
            case BACKGROUND_SESSION_TIMER_DID_FIRE:
                mIsInBackground = true;
            return true;
            
            default:
            return false;
        }
    }
}
