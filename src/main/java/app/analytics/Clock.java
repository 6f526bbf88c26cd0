package app.analytics;

/**
 * The tracker's time source. The tracker only requires one to be present and reads the system
 * clock itself.
 */
public final class Clock {
}
