package com.ralnoro.event.consumer.config;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

/**
 * This application event listener will enable consumer processing once all queues
 * have been discovered.
 */
public class ConsumerInitializer implements ApplicationListener<ApplicationReadyEvent>, Ordered {

    private static final Logger                 LOGGER = LoggerFactory.getLogger(ConsumerInitializer.class);

    private SimpleMessageListenerContainer messageListenerContainer;
    private QueueRegistry                  registry;
    private boolean                        enabled;

    /**
     * A constructor for the initializer class.
     * @param container - The Rabbit message listener container
     * @param registry - A registry manages queues and subscriptions
     */
    public ConsumerInitializer(SimpleMessageListenerContainer container, QueueRegistry registry) {
        this.messageListenerContainer = container;
        this.registry = registry;
    }

    /**
     * Returns whether or not the consumer is enabled.
     * @return true if the consumer is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets whether or not the consumer is enabled.
     * @param enabled - true if the consumer is enabled false otherwise
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getOrder() {
        // Highest precedence, so this listener runs before other listeners of
        // ApplicationReadyEvent, which Spring Boot publishes once the context is refreshed.
        return Integer.MIN_VALUE;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {

        LOGGER.debug("Received application event - invoking consumer initialization.");
        // The isRunning check keeps a repeated event from reconfiguring a container that has
        // already started. When the consumer is disabled, nothing happens.
        if (isEnabled() && !messageListenerContainer.isRunning()) {

            final List<Queue> queues = this.registry.getQueues();
            if (queues != null && !queues.isEmpty()) {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Initializing the message listener container with {} queue(s).", queues.size());
                }
                // Gives the container a snapshot of the registry's current queues. Queues
                // registered later are not included.
                messageListenerContainer.setQueues(queues.toArray(new Queue[queues.size()]));

                LOGGER.debug("Starting the message listener container.");
                messageListenerContainer.start();
            } else {
                // With a null or empty registry, the container stays stopped for good, because
                // autoStartup is false.
                LOGGER.info("No consumers have been registered. The message listener container will not start.");
            }
        }
    }
}
