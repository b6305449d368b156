package com.ralnoro.event.consumer;

import com.ralnoro.event.consumer.config.ConsumerConfiguration;
import com.ralnoro.event.model.Event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <p>
 * This annotation designates a class as a queue consumer. The purpose of the
 * consumer is to listen for and process incoming messages that have been
 * published to the queue. An event consumer is required in order for an
 * application to establish a connection to the message broker and register
 * listeners.
 * </p>
 *
 * <p>
 * Consumers must be specified with either <code>subject</code> or
 * <code>subjects</code>.
 * </p>
 * 
 *
 * @see com.ralnoro.event.consumer.EventListener
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(ConsumerConfiguration.class)
public @interface EventConsumer {

    /**
     * The fully qualified name of the exchange that is associated with the queue.
     * @return The fully qualified address of the exchange
     */
    String address();

    /**
     * The subject that the queue is subscribed to.  This property can only be
     * used when a subscriber isn't processing any other subjects on the queue.
     * @return The name of the subject.
     */
    String subject() default "";

    /**
     * An array of subjects that are routed to the queue.
     * @return An array of routing keys
     */
    String [] subjects() default {};

    /**
     * The listener that will be notified when an event is delivered to this
     * queue.
     * @return The event listener type.
     */
    Class<? extends EventListener<?>> listener() default DEFAULT.class;

    /**
     * The name of the bean that implements the listener specified by the listener field.
     * @return The bean name of the listener.
     */
    String listenerName() default "";
    
    /**
     * The queue configuration settings.
     * @return A QueueConfiguration object
     */
    QueueConfiguration configuration() default @QueueConfiguration;

    /**
     * If set to true, no event listener instance is created when the listener
     * isn't found in the application context.
     * @return true if a missing listener should be ignored. false is the default value.
     */
    boolean ignoreIfNotFound() default false;
    
    /**
     * If used as the queue listener type, no listener is attached to the
     * queue.
     */
    final class DEFAULT implements EventListener<String> {
        /**
         * DEFAULT is the marker for "no listener given". getEventListener checks for this exact
         * class and returns null, so this class is never instantiated, never registered and never
         * subscribed to a channel. A consumer that keeps this default and sets no resolvable
         * listenerName gets no listener, and an error is logged.
         */
        @Override
        public void receiveEvent(Event<String> event) {
            // DO NOTHING, ONLY A DUMMY
        }
    }
}
