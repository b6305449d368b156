package com.ralnoro.event.consumer.config;

import com.ralnoro.event.consumer.EventConsumer;
import com.ralnoro.event.consumer.EventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.integration.handler.ServiceActivatingHandler;
import org.springframework.messaging.SubscribableChannel;

/**
 * Base class for BeanPostProcessorImplementations that use annotations to add items to the Spring
 * Rabbit registry.
 *
 */
public abstract class AbstractConsumerBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {

    private static final Logger logger = LoggerFactory.getLogger(AbstractConsumerBeanPostProcessor.class);

    protected DefaultListableBeanFactory factory;
    protected QueueRegistry registry;

    @Autowired
    public void setRegistry(QueueRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Throws a ClassCastException unless the factory is a DefaultListableBeanFactory. That
        // type is needed for registerSingleton in getEventListener.
        this.factory = (DefaultListableBeanFactory) beanFactory;
    }

    /**
     * No work is done before initialization; the bean is returned as given.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    /**
     * If an event listener implementation is found, the channel will subscribe
     * to the listener - otherwise the channel is omitted.
     *
     * @param listener the listener to attach, may be null
     * @param channel the channel to subscribe to
     * @param channelName the channel name, used for logging
     */
    protected final void subscribeToChannel(EventListener<?> listener, SubscribableChannel channel, String channelName) {
        if (listener != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Attaching event listener '{}' to the channel '{}'", listener.getClass().getName(),
                        channelName);
            }

            // Every call adds another handler. Subscribing the same listener twice to one channel
            // delivers each event to it twice. QueueListener runs the content-type and payload
            // checks before the listener is called.
            ServiceActivatingHandler saHandler = new ServiceActivatingHandler(new QueueListener<>(listener));
            channel.subscribe(saHandler);
        }
    }

    /**
     * Finds or creates an event listener for the specified type.
     *
     * @param cls the listener type
     * @param factory the bean factory to search
     * @return the listener, or null if none was specified
     */
    protected final EventListener<?> getEventListener(Class<? extends EventListener<?>> cls,
            DefaultListableBeanFactory factory) {
        return getEventListener(cls, factory, false);
    }

    /**
     * Finds or creates an event listener for the specified type.
     *
     * @param cls the listener type
     * @param factory the bean factory to search
     * @param ignoreIfNotFound if true, no listener is created when none is found
     * @return the listener, or null if none was found or specified
     */
    protected final EventListener<?> getEventListener(Class<? extends EventListener<?>> cls,
            DefaultListableBeanFactory factory, boolean ignoreIfNotFound) {

        // An unset listener type yields null, which makes subscribeToChannel skip the channel.
        if (cls.equals(EventConsumer.DEFAULT.class)) {
            logger.error("No event listener type specified.");
            return null;
        }

        EventListener<?> listener = null;
        try {
            // Lookup by type. Several matching beans with no primary one fail the startup, rather
            // than land in the not-found block below.
            listener = factory.getBean(cls);

        } catch (NoUniqueBeanDefinitionException e) {
            throw e;
        } catch (NoSuchBeanDefinitionException e) {
            if (!ignoreIfNotFound) {
                // The listener is created through its no-arg constructor, with no injection. It is
                // registered under its simple class name, so a later lookup by the same type finds
                // it. A second registration under that name throws IllegalStateException.
                listener = BeanUtils.instantiate(cls);
                factory.registerSingleton(cls.getSimpleName(), listener);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Mapping event listener {}", (listener == null ? "none" : cls.getName()));
        }

        return listener;
    }

    /**
     * Finds the event listener by bean name, falling back to finding or
     * creating one by type.
     *
     * @param consumer the consumer annotation
     * @param factory the bean factory to search
     * @return the listener, or null if none was found or specified
     */
    protected final EventListener<?> getEventListener(EventConsumer consumer, DefaultListableBeanFactory factory) {
        String listenerName = consumer.listenerName();
        EventListener<?> listener = null;
        // The annotation default "" means no name was given.
        if (listenerName != null && !listenerName.equals("")) {
            try {
                listener = (EventListener<?>) factory.getBean(listenerName);
                logger.debug("Discovered event listener by name {}", listenerName);

            } catch (NoSuchBeanDefinitionException e) {
                logger.warn("No event listener named {} found in application context. Discovering by type: {}",
                        listenerName,
                        consumer.listener().getName());
            }
        }

        // Also reached when the name lookup failed. ignoreIfNotFound applies only to this lookup
        // by type.
        if (listener == null) {
            listener = this.getEventListener(consumer.listener(), factory, consumer.ignoreIfNotFound());
        }

        return listener;
    }

    /**
     * Must match the "-channel" suffix added in eventConsumerFlow, or the router finds no channel.
     * For example, "orders" becomes "orders-channel".
     */
    protected final String createChannelName(String queueName) {
        return queueName + "-channel";
    }
}
