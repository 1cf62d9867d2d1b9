/*
 * Hosts the Cocos2d-x game engine plus a full-screen intro video drawn on a TextureView stacked
 * over the engine view. onCreate refuses to run until FirstActivity has launched it; after that it
 * sets the static contexts, boots the helper interfaces and builds the video layer. The
 * TextureView callback creates the MediaPlayer that playVideo later prepares and starts, and
 * completion or a pause fades the layer out and tells native code the video has finished. Tasks
 * meant for the GL thread wait in the static runnables list while sRunning is false and are sent
 * on the next onResume.
 */
package com.renroto.goosebumps;

import android.animation.Animator;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bradaza.lib.android.facebook.FacebookInterface;
import com.bradaza.tools.BigFatInterface;
import com.bradaza.tools.Device;
import com.bradaza.tools.Misc;
import com.bradaza.tools.NotificationInterface;
import com.renroto.tools.IABInterface;
import com.renroto.tools.VideoInterface;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;
import org.cocos2dx.lib.Cocos2dxHelper;

public class MainActivity extends Cocos2dxActivity implements TextureView.SurfaceTextureListener {
    /**
     * True only between onResume and the next onPause or onStop; runOnGLThread reads it to decide
     * whether to queue a task.
     */
    public static boolean sRunning = false;
    /**
     * Set when playVideo starts and cleared in hideVideo; it stops playVideo from running twice
     * and lets disableVideo act only while a video is active.
     */
    public static boolean sVideoRunning = false;
    /**
     * Static queue of GL tasks, created in onCreate and emptied in onResume.
     */
    public static ArrayList<Runnable> runnables = null;
    public static int requestCode;
    /**
     * Full display size including the system bar areas, taken from getRealMetrics in onCreate and
     * used to fit the intro video.
     */
    private static Point screenSize;
    private static boolean sShowSplash;
    private MediaPlayer mMediaPlayer = null;
    private TextureView introVideo;

    /**
     * The LAYOUT_* flags let content sit under the hidden bars, and IMMERSIVE_STICKY hides
     * swiped-in bars again on their own. The flags are reapplied on start, restart, resume and
     * focus gain because the system can clear them.
     */
    protected void setFullscreen() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                    View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        BigFatInterface.crashlyticsLog("(UnsatisfiedLinkError)MainActivity::OnCreate() - " +
                "created MainActivity");
        // Unless FirstActivity has already launched this activity, it is closed at once, and a new
        // FirstActivity is started only if none exists yet. super.onCreate is still called before
        // finish because Android throws when an activity's onCreate skips it.
        if (!FirstActivity.mainActivityLaunched) {
            if (FirstActivity.activity == null) {
                BigFatInterface.crashlyticsLog("(UnsatisfiedLinkError)MainActivity::OnCreate() - " +
                        "created too soon, create FirstActivity and finish this.");
                startActivity(new Intent(this, FirstActivity.class));
            }
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);

        //Resize the window for the soft keyboard and keep the keyboard hidden initially.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Recreating the list here drops any tasks queued by an earlier instance.
        runnables = new ArrayList<Runnable>();

        // Both point at this instance; GameApplication.onTrimMemory and the queue dispatch in
        // onResume depend on Misc.ACTIVITY_CONTEXT.
        Misc.ACTIVITY_CONTEXT = this;
        Cocos2dxHandler.ACTIVITY_CONTEXT = this;

		/*
         * Boot up the BigFatInterface.
		 */
        BigFatInterface.init();

		/*
		 * Initialize help shift
		 */
        BigFatInterface.initHelpShift();

		/*
         * Boot up the Notification Interface.
		 */
        NotificationInterface.init(this);

        /*
         * Keep screen on
         */
        getWindow().getDecorView().setKeepScreenOn(true);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        screenSize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);

        // The intro video plays over the engine's view
        FrameLayout videoLayout = new FrameLayout(this);
        videoLayout.setId(R.id.videoLayout);
        introVideo = new TextureView(this);
        videoLayout.addView(introVideo);
        addContentView(videoLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The MediaPlayer is only created once this TextureView's surface becomes available.
        introVideo.setSurfaceTextureListener(this);

        //Initialize Facebook Interface
        FacebookInterface.onCreate();

        //Initialize Video Interface
        VideoInterface.onCreate(this);

    }

    /**
     * Needs onSurfaceTextureAvailable to have created mMediaPlayer first. Preparation is
     * asynchronous: the video is scaled and started in onPrepared, and disableVideo runs on
     * completion. An exception is only logged, and sVideoRunning stays true.
     */
    public void playVideo() {
        if (sVideoRunning)
            return;

        sVideoRunning = true;

        try {
            AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.intro);
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength());
            afd.close();

            mMediaPlayer.prepareAsync();
            mMediaPlayer.setLooping(false);

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int videoWidth = mp.getVideoWidth();
                    int videoHeight = mp.getVideoHeight();
                    // Video height when fitted to the screen width, and width when fitted to the screen height
                    int finalHeight = (int) (videoHeight * ((float) screenSize.x / videoWidth));
                    int finalWidth = (int) (videoWidth * ((float) screenSize.y / videoHeight));

                    // Scales one axis so the video keeps its aspect ratio and overflows the screen
                    // on the other. Example with a 2400x1080 screen and a 1920x1080 video:
                    // finalHeight is 1080*2400/1920 = 1350, which is not under 1080, and
                    // finalWidth is 1920, which is under 2400. A view 1080 pixels tall therefore
                    // gets scaleY 1350/1080 = 1.25. When the two aspect ratios match, neither axis
                    // is scaled.
                    if (finalHeight < screenSize.y) {
                        float scale = (float) finalWidth / introVideo.getWidth();
                        introVideo.setScaleX(scale);
                    } else if (finalWidth < screenSize.x) {
                        float scale = (float) finalHeight / introVideo.getHeight();
                        introVideo.setScaleY(scale);
                    }
                    mp.start();
                }
            });

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    disableVideo();
                }
            });

        } catch (Exception exception) {
            Log.e("INTRO_VIDEO", "Something went wrong: " + exception.getMessage());
        }
    }

    private void disableVideo() {
        if (sVideoRunning) {
            // Fades the layer out over one second; hideVideo runs when the fade ends and also when
            // it is cancelled, so the teardown happens either way.
            introVideo.animate().alpha(0.f).setDuration(1000L).setListener(
                    new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hideVideo();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            hideVideo();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).start();
        }
    }

    /**
     * The native notice goes through runOnGLThread, so if the activity is paused it waits in the
     * queue until the next onResume.
     */
    private void hideVideo() {
        removeVideoLayout();
        mGLSurfaceView.requestFocus();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Misc.nativeOnVideoFinished();
            }
        });
        sVideoRunning = false;
    }

    /**
     * Hides both the TextureView and its parent layout, which leaves the engine view visible
     * underneath.
     */
    public void removeVideoLayout() {
        introVideo.setVisibility(View.GONE);
        findViewById(R.id.videoLayout).setVisibility(View.GONE);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // An earlier player is released before it is replaced by one bound to the new surface.
        Surface surfaceVideo = new Surface(surface);
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setSurface(surfaceVideo);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // When focus returns, the immersive flags are reapplied and the engine's music and sound
        // effects resume.
        if (hasFocus) {
            BigFatInterface.crashlyticsLog("[MainActivity] got focus");
            setFullscreen();
            Cocos2dxHelper.resumeBackgroundMusic();
            Cocos2dxHelper.resumeAllEffects();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sRunning = false;

        /*
		 * Send pause call to the BigFatInterface.
		 */
        BigFatInterface.onPause();

        //Facebook interface onPause
        FacebookInterface.onPause();

        //Full screen video interface
        VideoInterface.onPause();

        // A pause during the intro fades it out and ends it rather than leaving it paused.
        disableVideo();

        BigFatInterface.crashlyticsLog("onPause");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Device.sendAppClassLoaderToC(GameApplication.APP_CONTEXT.getClassLoader());

        BigFatInterface.onStart();
        setFullscreen();
        BigFatInterface.crashlyticsLog("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        sRunning = false;
        BigFatInterface.onStop();
        BigFatInterface.crashlyticsLog("onStop");
    }

    @Override
    protected void onRestart() {
        BigFatInterface.crashlyticsLog("Try to restart");
        super.onRestart();
        setFullscreen();
        // After a stop the intro layer is always hidden, whether or not the video had finished.
        removeVideoLayout();
        BigFatInterface.crashlyticsLog("onRestart");
    }

    @Override
    protected void onResume() {
        BigFatInterface.crashlyticsLog("Try to resume");
        super.onResume();

		/*
		 * Send resume call to the BigFatInterface.
		 */
        BigFatInterface.onResume();

        //Facebook on resume
        FacebookInterface.onResume();

        VideoInterface.onResume();

        // Set before the queue is sent below, so those tasks reach the GL thread instead of being
        // queued again.
        sRunning = true;

        /*
         * Flushes all pending notifications.
         */
        NotificationInterface.flushAllPendingNotifications();

        BigFatInterface.crashlyticsLog("isInAppInterfaceReady?" + IABInterface.isInAppInterfaceReady());
        // Billing setup is restarted on each resume, but only when Amazon billing is in use.
        if (Misc.isAmazonIAP())
        {
            BigFatInterface.crashlyticsLog("onResume, calling IABInterface start setup");
            IABInterface.startSetup();
        }

        setFullscreen();

        // Run the GL tasks queued while the activity was not running
        ArrayList<Runnable> tempRun = (ArrayList<Runnable>) runnables.clone();
        // The shared list is cleared first and the loop works from the copy. Dispatch goes through
        // Misc.ACTIVITY_CONTEXT, which onCreate set to this activity, and its runOnGLThread now
        // passes straight through.
        runnables.clear();
        for (int i = 0; i < tempRun.size(); i++) {
            ((Cocos2dxActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(tempRun.get(i));
        }
        tempRun.clear();
        BigFatInterface.crashlyticsLog("onResume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Keeps the last request code in a static field before Facebook receives the result.
        MainActivity.requestCode = requestCode;

        FacebookInterface.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Overrides the engine's dispatch: while sRunning is false the task is held in runnables
     * instead of being posted.
     */
    @Override
    public void runOnGLThread(final Runnable runnable) {
        if (sRunning)
            super.runOnGLThread(runnable);
        else
            runnables.add(runnable);
    }

    @Override
    public void onDestroy() {
        BigFatInterface.crashlyticsLog("Try to destroy");
        // The player is still null if the surface never became available.
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        super.onDestroy();
        BigFatInterface.crashlyticsLog("onDestroy");
    }
}
