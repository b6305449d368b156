package com.ralnoro.event.consumer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Queue subscribers associate queues to consumer implementations. This allows
 * a single application to receive event notifications on multiple queues.
 * This annotation can be applied to any EventListener implementation, however,
 * the listener should be included in the application context. If the class
 * doesn't exist in the context, it will be instantiated without any dependencies
 * and added to the application context.
 *
 * @see com.ralnoro.event.consumer.config.QueueListener
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface QueueSubscriber {

    /**
     * The name of the queue that the listener is interested in processing
     * messages for.
     * @return The fully qualified queue name
     */
    String queueName();

    /**
     * The event listener that will receive messages on the queue.
     * @return An EventListener implementation
     */
    Class<? extends EventListener<?>> listener();
}
