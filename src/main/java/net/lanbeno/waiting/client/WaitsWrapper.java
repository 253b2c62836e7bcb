/*
 * Holds a Waits reference together with a dedicated lock object for guarding it.
 */
package net.lanbeno.waiting.client;

import net.lanbeno.waiting.lib.Waits;

public class WaitsWrapper {
    public Waits waits;
    public final Object lock = new Object();
}
