/*
 * Registers the app with the Play Services activity recognition client for two feeds, activity
 * transitions and periodic activity updates, and turns the broadcasts that come back into calls on
 * RideTracker. register() and unregister() run under one lock per instance, fetch the app context
 * and the two PendingIntents from Receiver, and issue the requests; the returned Tasks are only
 * logged, and only on failure. The static handlers onActivityTransition and onActivityRecognition
 * are the receiving side, and they share the static transitionsPending flag with register().
 */
package app.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.Receiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.recognition.RecognitionClientProvider;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import app.tracking.RideTracker;

public class ActivityTransitionManager {

    /**
     * Passed as the interval argument of requestActivityUpdates in register(); its value comes
     * from UnitConverter.millisToMicros(2L).
     */
    private static final long STOP_DELAY_MS = UnitConverter.millisToMicros(2L);

    /**
     * Static, so the receiving handlers and every instance share one value: register() clears it,
     * and each handled recognition result hands the current value to RideTracker before setting it
     * to true.
     */
    private static volatile boolean transitionsPending = false;

    /**
     * Serializes register() and unregister() on this instance; both release it in finally through
     * unlockIfHeld, so an exception in either body does not leave it held.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Built by the first register() that finds a context and reused afterwards; unregister()
     * leaves it in place, so a later register() sends the same twelve transitions again.
     */
    private volatile ActivityTransitionRequest transitionRequest = null;

    /**
     * Handles a broadcast from the activity-updates PendingIntent; an intent without a recognition
     * result, or whose extraction yields null, is ignored and leaves transitionsPending unchanged.
     */
    public static void onActivityRecognition(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result != null) {
                RideTracker.updateActiveTypes(result.getProbableActivities(), transitionsPending);
                transitionsPending = true;
            }
        }
    }

    /**
     * Handles a broadcast from the transition PendingIntent; one result can carry several events,
     * and each is forwarded in order with its activity type and its enter or exit transition type.
     */
    public static void onActivityTransition(Intent intent) {
        if (ActivityTransitionResult.hasResult(intent)) {
            final ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
            if (result != null) {
                for (ActivityTransitionEvent evt : result.getTransitionEvents()) {
                    final int type = evt.getActivityType();
                    final int action = evt.getTransitionType();

                    // Only the activity types registered in register() are forwarded.
                    switch (type) {
                        case DetectedActivity.IN_VEHICLE:
                        case DetectedActivity.ON_BICYCLE:
                        case DetectedActivity.ON_FOOT:
                        case DetectedActivity.STILL:
                        case DetectedActivity.WALKING:
                        case DetectedActivity.RUNNING:
                            RideTracker.setActivityType(type, action);
                            break;
                    }
                }
            }
        }
    }


    /**
     * Returns true when at least one of the two requests was issued without throwing, which says
     * nothing about whether the asynchronous Task later succeeds. A missing app context, or both
     * PendingIntents null, gives false.
     */
    public boolean register() {
        ThreadUtils.lockSafe(lock);

        boolean result = false;

        try {
            Context context;
            // Without an application context nothing is built or requested, and the method returns
            // false.
            if ((context = App.getAppContext()) != null) {
                if (transitionRequest == null) {
                    List<ActivityTransition> transitions = new ArrayList<>();

                    // Each activity type is registered for both enter and exit transitions.
                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.STILL)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.STILL)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.ON_FOOT)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.ON_FOOT)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.WALKING)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.WALKING)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.RUNNING)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.RUNNING)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.ON_BICYCLE)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.ON_BICYCLE)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.IN_VEHICLE)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                                    .build());

                    transitions.add(
                            new ActivityTransition.Builder()
                                    .setActivityType(DetectedActivity.IN_VEHICLE)
                                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                                    .build());

                    // Six activity types with an enter and an exit each give twelve transitions,
                    // the same six types that onActivityTransition forwards.
                    transitionRequest = new ActivityTransitionRequest(transitions);
                }

                // A null PendingIntent skips only the transition request; the activity-updates
                // request below still runs.
                PendingIntent intent = Receiver.getTransitionIntent(context);
                if (intent != null) {
                    try {
                        // Register for Transitions Updates.
                        Task<Void> task = RecognitionClientProvider.getClient(context)
                                .requestActivityTransitionUpdates(transitionRequest, intent);

                        // The success listener is empty, so the only trace of the outcome is the
                        // log message written on failure.
                        if (task != null) {
                            task.addOnSuccessListener(new OnSuccessListener<Void>()
                            {
                                @Override
                                public void onSuccess(Void result) {
                                }
                            });

                            task.addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(Exception e) {
                                    DebugLog.logMessage("ACTRCG: FAIL (transition)");
                                }
                            });
                        }

                        // Set as soon as the call returns, without waiting for the Task, so it
                        // means the request was issued, not confirmed.
                        result = true;
                    } catch (Exception e) {
                        result = false;
                        DebugLog.logThrowable(e);
                    }
                }

                // Cleared before activity updates are requested. Trace: register(), then
                // recognition results A and B arrive; A reaches RideTracker with false and B with
                // true.
                transitionsPending = false;
                intent = Receiver.getActivityIntent(context);
                if (intent != null) {
                    try {
                        // Register for Activity Recognition.
                        Task<Void> task = RecognitionClientProvider.getClient(context)
                                .requestActivityUpdates(STOP_DELAY_MS, intent);

                        if (task != null) {
                            task.addOnSuccessListener(new OnSuccessListener<Void>()
                            {
                                @Override
                                public void onSuccess(Void result) {
                                }
                            });

                            task.addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(Exception e) {
                                    DebugLog.logMessage("ACTRCG: FAIL");
                                }
                            });
                        }

                        // Overwrites the outcome of the transition request, and the catch below
                        // leaves result as it was. Trace: transition request throws (false) and
                        // this call returns (true) gives true; transition request returns (true)
                        // and this call throws also leaves true.
                        result = true;
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures outside the two inner try blocks, such as fetching the context or
            // building the request; result keeps whatever value it had reached.
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }

        return result;
    }

    /**
     * Removes both registrations under the same lock as register(); returns true when at least one
     * removal call returned without throwing. Task failures go to empty listeners and are not
     * logged, and neither transitionRequest nor transitionsPending is touched.
     */
    public boolean unregister() {
        ThreadUtils.lockSafe(lock);

        boolean ret = false;

        try {
            Context context;
            if ((context = App.getAppContext()) != null) {
                PendingIntent intent = Receiver.getTransitionIntent(context);

                if (intent != null) {
                    try {
                        // Remove transition updates.
                        Task<Void> task = RecognitionClientProvider.getClient(context)
                                .removeActivityTransitionUpdates(intent);

                        if (task != null) {
                            task.addOnSuccessListener(new OnSuccessListener<Void>()
                            {
                                @Override
                                public void onSuccess(Void result) {
                                }
                            });

                            task.addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(Exception e) {
                                }
                            });
                        }

                        ret = true;
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }

                // Runs even if the transition removal above threw or had no intent; ret is only
                // ever set to true here, never back to false.
                intent = Receiver.getActivityIntent(context);

                if (intent != null) {
                    try {
                        // Remove activity recognition updates.
                        Task<Void> task = RecognitionClientProvider.getClient(context)
                                .removeActivityUpdates(intent);

                        if (task != null) {
                            task.addOnSuccessListener(new OnSuccessListener<Void>()
                            {
                                @Override
                                public void onSuccess(Void result) {
                                }
                            });

                            task.addOnFailureListener(new OnFailureListener()
                            {
                                @Override
                                public void onFailure(Exception e) {
                                }
                            });
                        }

                        ret = true;
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        } finally {
            ThreadUtils.unlockIfHeld(lock);
        }

        return ret;
    }
}
