package com.ralnoro.event.consumer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * If the queue does not already exist, the following properties are used to
 * define the queue.
 * 
 * @see EventConsumer
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface QueueConfiguration {
    /**
     * Defines whether or not the queue is durable.
     *
     * @return whether or not the queue is durable (true is the default)
     */
    boolean durable() default true;

    /**
     * Defines whether or not the queue is exclusive (i.e. can only be used for a single
     * connection).
     *
     * @return whether or not the queue is exclusive (false is the default)
     */
    boolean exclusive() default false;

    /**
     * Defines whether or not the queue should be deleted when its last connection closes.
     *
     * @return whether or not the queue is automatically deleted (false is the default)
     */
    boolean autoDelete() default false;

    /**
     * Defines the lifetime (time to live) of this message in the queue (in milliseconds).
     *
     * @return the lifetime of this message in the queue (-1 - never expire)
     */
    int messageExpiration() default -1;

    /**
     * Defines the expiration of when a queue will be destroyed if in a idle state with no consumers (milliseconds).
     *
     * @return the time until being deleted after being idle (-1 never expires)
     */
    int queueExpiration() default -1;
}
