/*
 * Single callback that receives a time value on each tick.
 */
package app.device;

public interface TimeListener {

    void onTick(long time);
}
