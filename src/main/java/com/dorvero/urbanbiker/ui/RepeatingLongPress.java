/*
 * Turns a view's long click into a repeating action. The long-click listener starts a loop on a
 * Handler that calls the callback and then repeats it every 750 ms while the press lasts. The
 * touch listener ends the loop on finger up or cancel, so both listeners must be installed on the
 * same view for the loop to stop.
 */
package com.dorvero.urbanbiker.ui;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

public class RepeatingLongPress
{
    private final LongPressGate condition;
    private final LongClickCallback callback;
    private final int longPressDelay = 750;
    private final Handler handler;

    public RepeatingLongPress(LongClickCallback callback, LongPressGate condition)
    {
        // The no-argument Handler binds to the Looper of the constructing thread, so this object
        // must be created on a thread with a Looper, normally the UI thread, and the callbacks run
        // there.
        this.handler = new Handler();

        this.callback = callback;
        this.condition = condition;
    }

    private final Runnable repeatRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (pressActive) {
                // The first tick after a long click runs without consulting the gate. Later ticks
                // need the gate to allow them, and one refusal ends the loop for that press; held
                // for 2 s with the gate allowing, the callback runs at about 0, 750 and 1500 ms.
                if (longPressFired || condition == null || condition.isAllowed()) {
                    if (callback != null) {
                        callback.onLongClick(view);
                    }

                    if (handler != null) {
                        handler.postDelayed(repeatRunnable, longPressDelay);
                    }
                }
            }

            // Cleared on every tick, so only the tick posted by the long click bypasses the gate.
            longPressFired = false;
        }
    };

    public final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            pressActive = true;
            longPressFired = true;
            view = v;

            if (handler != null) {
                handler.post(repeatRunnable);
            }

            // Returning true consumes the long click, so no regular click follows on release.
            return true;
        }
    };

    public final View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent motionEvent)
        {
            if (motionEvent != null) {
                int masked = motionEvent.getActionMasked();
                // ACTION_UP or ACTION_CANCEL stops repeating. Returning false leaves long-click
                // detection working.
                if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) {
                    pressActive = false;

                    if (handler != null) {
                        handler.removeCallbacks(repeatRunnable);
                    }
                }
            }

            return false;
        }
    };

    /**
     * These fields are shared between the two listeners and the runnable without volatile, so all
     * three must run on the same thread.
     */
    private View view = null;
    private boolean pressActive = false;
    private boolean longPressFired = false;

    public interface LongClickCallback
    {
        void onLongClick(View view);
    }

    public interface LongPressGate
    {
        boolean isAllowed();
    }
}
