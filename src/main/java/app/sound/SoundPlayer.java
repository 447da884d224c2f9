package app.sound;

/**
 * Type of TrackingManager's sound player slot; the sounds themselves play through SoundManager.
 */
public class SoundPlayer
{
}
