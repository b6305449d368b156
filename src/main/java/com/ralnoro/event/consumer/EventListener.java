package com.ralnoro.event.consumer;

import com.ralnoro.event.model.Event;

/**
 * An <code>EventListener</code> is used to process messages that are sent to
 * a queue.
 */
public interface EventListener<T> {

    /**
     * Receive and process an event.
     * @param event The message that was sent to the queue
     */
    void receiveEvent(Event<T> event);
}
