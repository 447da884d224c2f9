/*
 * Subtype of SensorSource that declares no members of its own.
 */
package app.device;

public interface TimedSensor extends SensorSource {}
