/*
 * A mutable holder for a single on or off value.
 */
package app.remoteconfig;

public final class Flag {
    public boolean enabled;
}
