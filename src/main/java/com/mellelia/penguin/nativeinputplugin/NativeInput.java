/*
 * Captures touches over the Unity content view and passes each pointer to a native library.
 * AttachNativeInput lays one lazily created full-screen view over the activity's content root. Its
 * onTouchEvent turns each MotionEvent into per-pointer records and hands them to stockNativeTouch
 * between lock and unlock; each record carries a trigger, hold or release state, bottom-origin
 * coordinates and the event time. The same event is then passed to the other children of the
 * content root. DetachNativeInput removes the view and clears the native touch state, and every
 * entry point goes through getInstance, which also loads the native library.
 */
package com.mellelia.penguin.nativeinputplugin;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

public class NativeInput extends View
{
    /**
     * Set from UnityPlayer.currentActivity when the instance is first created; the attach, detach
     * and touch paths use it to find the content root.
     */
    private static Activity unityActivity = null;
    private static NativeInput instance = null;

    /**
     * Bit values passed as the state argument of stockNativeTouch; each call passes exactly one of
     * them.
     */
    private final int STATE_TRIGGER = 0x01;
    private final int STATE_HOLD = 0x02;
    private final int STATE_RELEASE = 0x04;

    private NativeInput(Context context)
    {
        super(context);
    }

    /**
     * On the first call this creates the view with the application context and loads
     * libNativeInput, and later calls return the same view. If System.loadLibrary fails, a path
     * beside the app's files directory is tried, and a second failure is ignored.
     */
    public static NativeInput getInstance()
    {
        if( instance == null )
        {

            unityActivity = UnityPlayer.currentActivity;
            Context context = unityActivity.getApplicationContext();
            instance = new NativeInput( context );

            try
            {
                System.loadLibrary("NativeInput");
            }
            catch( UnsatisfiedLinkError e )
            {
                String libraryPath = unityActivity.getFilesDir().getAbsolutePath();
                // Example: "/data/user/0/pkg/files" loses its trailing "files" to give
                // "/data/user/0/pkg/", which then becomes
                // "/data/user/0/pkg/lib/libNativeInput.so".
                libraryPath = libraryPath.substring(0, libraryPath.length() - "files".length());
                libraryPath = libraryPath + "lib/libNativeInput.so";

                try
                {
                    System.load( libraryPath );
                }
                catch( UnsatisfiedLinkError e2 ){}

            }
        }

        return instance;
    }

    public static void AttachNativeInput()
    {
        Log.d("TEST_NATIVE_INPUT", "AttachNativeInput");

        final NativeInput me = NativeInput.getInstance();

        // View hierarchy changes must run on the UI thread, so the add is posted there and this
        // method returns before the view is attached.
        unityActivity.runOnUiThread( new Runnable()
        {
                        public void run()
                        {
                                ViewGroup rootView = unityActivity.findViewById(android.R.id.content);

                                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams
                                (
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );

                                // MATCH_PARENT in both directions covers the whole content area,
                                // and being added last it sits above the other children.
                                rootView.addView(me, lp);
                        }
        });
    }

    public static void DetachNativeInput()
    {
        Log.d("TEST_NATIVE_INPUT", "DetachNativeInput");

        final NativeInput me = NativeInput.getInstance();

        unityActivity.runOnUiThread( new Runnable()
        {
                        public void run()
                        {
                                ViewGroup rootView = unityActivity.findViewById(android.R.id.content);
                                rootView.removeView(me);
                                // Drops the touches the native side still holds, since a finger
                                // that is down at removal will not deliver its release to this
                                // view.
                                NativeInput.instance.clearTouch();
                        }
        });
    }

    /**
     * Uptime milliseconds, the same clock MotionEvent.getEventTime uses, so the result is
     * comparable with the time passed to stockNativeTouch.
     */
    public double GetSystemTime()
    {
        return SystemClock.uptimeMillis();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // start and max bound the pointer indexes sent: all pointers by default, narrowed to the
        // one action index for down and up. Example: a second finger landing gives
        // ACTION_POINTER_DOWN with index 1, so only pointer 1 is sent, as a trigger.
        int state=0, start=0, max=event.getPointerCount();
        int index = event.getActionIndex();

        // Down and up report only the pointer at the action index. A move reports every pointer,
        // because any of them may have moved, and a cancel releases every pointer.
        switch( event.getActionMasked() )
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                start = index;
                max = start+1;
                state = STATE_TRIGGER;
                break;
            case MotionEvent.ACTION_MOVE:
                state = STATE_HOLD;
                break;
            case MotionEvent.ACTION_CANCEL:
                state = STATE_RELEASE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                start = index;
                max = start+1;
                state = STATE_RELEASE;
                break;
            default:
                // Other actions, such as hover, are not consumed and nothing reaches the native
                // side.
                return false;
        }

        float h = getHeight();
        float sx = getScaleX();
        float sy = getScaleY();

        // All pointers of this event are recorded between one lock and unlock pair.
        lock();

        for( int cnt=start; cnt<max; cnt++ )
        {
            long fingerID = event.getPointerId(cnt);
            // Example: with height 1920 and scale 1, a touch at (50, 100) is sent as (50, 1820).
            float fixedX = event.getX(cnt) * sx;
            // Y axis is flipped so that the origin is at the bottom
            float fixedY = (h - event.getY(cnt)) * sy;
            // Every pointer in one event gets the same event time, in uptime milliseconds.
            double t = event.getEventTime();

            stockNativeTouch( fingerID, fixedX, fixedY, state, t );
        }

        unlock();

        // Forward the event to the other views under the content root
        ViewGroup rootView = unityActivity.findViewById(android.R.id.content);
        // The loop skips this view so it does not get its own event again; each other child sees
        // the unmodified MotionEvent, with its original y axis.
        int size = rootView.getChildCount();

        for( int cnt=0; cnt<size; cnt++ )
        {
            View v = rootView.getChildAt(cnt);

            if( v != NativeInput.instance )
            {
                v.onTouchEvent(event);
            }
        }

        // Returning true keeps the later moves and ups of the gesture coming to this view.
        return true;
    }

    /**
     * Implemented in libNativeInput; x and y arrive already scaled and flipped, state is one
     * STATE_ flag and time is in uptime milliseconds.
     */
    public native void stockNativeTouch
    (
        long fingerID,
        float x,
        float y,
        int state,
        double time
    );

    public native void lock();
    public native void unlock();
    public native void clearTouch();
}
