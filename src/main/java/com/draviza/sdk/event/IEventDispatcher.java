/*
 * Hands an event's extras on and returns the implementer's boolean result.
 */
package com.draviza.sdk.event;

public interface IEventDispatcher {
    boolean dispatch(Object... extras);
}
