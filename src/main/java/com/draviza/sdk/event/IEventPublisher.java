/*
 * Publishes an event code with any number of extras, possibly none.
 */
package com.draviza.sdk.event;

public interface IEventPublisher {
    void publish(int what, Object... extras);
}
