/*
 * Turns step-detector events into a cumulative stride count. Each StepListener callback bumps
 * stepBase and feeds the running total, with its time, to processSample. A self-rescheduling poll
 * task sends a stride at the current time while the tracker is active and has counted a step.
 * acquire attaches the listener to the StepSensor worker and starts polling; release detaches it
 * and calls cancelPoll.
 */
package app.steps;

import app.collect.ThreadUtils;
import app.collect.UnitConverter;
import app.device.Device;
import app.device.SensorHub;
import app.device.StrideSensor;
import app.device.StrideTracker;

import lib.sublimis.utils.MyUtils;

public class StepTracker extends StrideTracker
{
    public static int getSortOrder()
    {
        return -2;
    }

    private volatile long stepBase = 0;

    protected final Runnable pollTask = ThreadUtils.wrapSafe(new Runnable()
    {
        @Override
        public void run()
        {
            // stepBase is zero before the first step and after stop, so no stride is sent until a
            // step has been counted.
            if (isActive() && stepBase > 0)
            {
                long now = MyUtils.currentTime();
                sendStride(now);
            }

            if (isSensing())
            {
                schedulePoll();
            }
        }
    });

    private final StepListener listener = new StepListener();

    private void recordSteps(long totalSteps, long time)
    {
        long value = totalSteps;
        long timeUs = StrideSensor.toUnits(time);

        super.processSample(time, timeUs, value);
    }

    public class StepListener
    {
        public void onSteps(long time)
        {
            // For example, three events give samples with values 1, 2 and 3; the count carries
            // over into copies made with copyWith.
            ++stepBase;

            recordSteps(stepBase, time);
        }
    }

    // Public interface
    public StepTracker(Device embedded)
    {
        super(3, embedded);

        onStatus("EMBED");
    }

    public StepTracker(StepTracker slave, Device carrier)
    {
        super(slave, carrier);

        stepBase = slave.stepBase;
    }

    @Override
    public synchronized void stop()
    {
        // Clearing the count first makes a pending poll skip sendStride.
        stepBase = 0;

        super.stop();
    }

    public void schedulePoll()
    {
        SensorHub.postDelayed(pollTask, UnitConverter.millisToMicros(7L));
    }

    public void cancelPoll()
    {
        SensorHub.runOnUi(pollTask);
    }

    @Override
    public boolean acquire(boolean silent)
    {
        boolean ok;

        synchronized (lock)
        {
            ok = super.acquire(silent);

            // getWorker must return a StepSensor here. The poll is scheduled whether or not
            // super.acquire succeeded.
            if (ok)
            {
                ((StepSensor)getWorker()).addListener(listener);
            }

            schedulePoll();
        }

        return ok;
    }

    @Override
    public void release()
    {
        synchronized (lock)
        {
            super.release();

            ((StepSensor)getWorker()).removeListener(listener);

            cancelPoll();
        }
    }

    @Override
    public StrideSensor copyWith(Device carrier)
    {
        return new StepTracker(this, carrier);
    }
}
