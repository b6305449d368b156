/*
 * Builds the consumer side of the AMQP setup: a listener container that is created stopped, an
 * integration flow reading from it, and the beans that decide which inbound messages go on. The
 * flow tags each message with an output channel name derived from its consumer queue, passes it
 * through whichever event filter bean is active, and routes it to that channel.
 * ConsumerInitializer starts the container once the application is ready and queues are
 * registered. With tenancy enabled, interceptors carry the tenant through the channels, and in
 * application compatibility mode a timed LRU cache drops duplicate events per consumer.
 */
package com.ralnoro.event.consumer.config;

import com.ralnoro.commons.context.tenancy.TenancyEnabledCondition;
import com.ralnoro.event.consumer.channel.interceptor.ReadTenantChannelInterceptor;
import com.ralnoro.event.core.AMQPConfiguration;
import com.ralnoro.event.core.channel.interceptor.TenantContextPropagationChannelInterceptor;
import com.ralnoro.event.model.Event;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.config.EnableIntegration;
import org.springframework.integration.config.GlobalChannelInterceptor;
import org.springframework.integration.core.MessageSelector;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.IntegrationFlows;
import org.springframework.integration.dsl.amqp.Amqp;
import org.springframework.integration.router.HeaderValueRouter;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.ChannelInterceptor;

/**
 * This class supports event consumer configuration of Spring Rabbit.
 */
@Configuration
@ComponentScan
@EnableIntegration
public class ConsumerConfiguration extends AMQPConfiguration {

    private static final Logger                     logger                     = LoggerFactory.getLogger(ConsumerConfiguration.class);
    /**
     * matches() must cover the whole name, and the greedy group 1 keeps everything before the
     * final 36-character UUID, so a queue suffix such as "svc-" followed by a UUID reduces to
     * "svc-".
     */
    private static final Pattern UUID_PATTERN = Pattern
            .compile("(.*)([a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12})");

    /**
     * The router reads this header to pick the target channel, and QueueListener reads it only for
     * debug logging.
     */
    static final String                             HEADER_CHANNEL_OUTPUT      = "sas_event_consumer_output";

    /**
     * These tuning properties have empty defaults, and the null checks in
     * simpleMessageListenerContainer keep the container's own setting whenever a field is null.
     */
    @Value("${sas.event.consumer.maxThreadPoolSize:}")
    private Integer                                 maxThreadPoolSize;

    @Value("${sas.event.consumer.threadPoolSize:}")
    private Integer                                 threadPoolSize;

    @Value("${sas.event.consumer.prefetchCount:}")
    private Integer                                 prefetchCount;

    @Value("${sas.event.consumer.declarationRetryCount:}")
    private Integer                                 declarationRetryCount;

    @Value("${sas.event.consumer.declarationRetryInterval:}")
    private Long                                    declarationRetryInterval;

    /**
     * Maximum number of event keys held in the compatibility cache before the least recently
     * accessed one is evicted.
     */
    @Value("${sas.event.consumer.eventCacheCapacity:100000}")
    private Integer                             eventCacheCapacity;

    /**
     * Minutes, not milliseconds; applicationEventCache converts the value into the cache's time to
     * live.
     */
    @Value("${sas.event.consumer.eventCacheRefreshInterval:15}")
    private Integer                             eventCacheRefreshInterval;

    /**
     * The consumer initializer notifies the message listener container when it can
     * start.
     *
     * Does not have any side effects if the consumer is not enabled.
     *
     * @param simpleMessageListenerContainer the container to notify
     * @param queueRegistry the registry to query
     * @return the initializer that has been constructed
     */
    @Bean
    public ConsumerInitializer consumerInitializer(SimpleMessageListenerContainer simpleMessageListenerContainer,
            QueueRegistry queueRegistry) {
        ConsumerInitializer initializer = new ConsumerInitializer(simpleMessageListenerContainer, queueRegistry);
        // A disabled initializer ignores ApplicationReadyEvent, so the container is never started.
        initializer.setEnabled(isEnabled());
        return initializer;
    }

    @Bean
    public SimpleMessageListenerContainer simpleMessageListenerContainer() throws Exception {
        boolean enabled = isEnabled();
        // Only logs the problem; the container is still built and returned in every case.
        if (!enabled && !validateConnectionSettings()) {
            logger.error(
                    "Unable to establish connection to message broker due to missing configuration properties. "
                            + "The event consumer will not be initialized.");
        }

        final SimpleMessageListenerContainer listenerContainer = new SimpleMessageListenerContainer();
        // Starting here would begin consuming before any queues are set, so the start is left to
        // ConsumerInitializer.
        listenerContainer.setAutoStartup(false);
        listenerContainer.setConnectionFactory(connectionFactory());

        if (prefetchCount != null) {
            listenerContainer.setPrefetchCount(prefetchCount);
        }
        if (declarationRetryCount != null) {
            listenerContainer.setDeclarationRetries(declarationRetryCount);
        }
        if (declarationRetryInterval != null) {
            listenerContainer.setFailedDeclarationRetryInterval(declarationRetryInterval);
        }

        if (threadPoolSize != null) {    // Start value for concurrent message listeners
            listenerContainer.setConcurrentConsumers(threadPoolSize);
        }
        if (maxThreadPoolSize != null) { // Max number of concurrent message listeners
            listenerContainer.setMaxConcurrentConsumers(maxThreadPoolSize);
        }
        return listenerContainer;
    }

    /**
     * The pattern limits this to channels whose names begin with eventConsumerFlow, so the tenant
     * is read from the header or the event payload as messages enter the flow.
     */
    @Bean
    @GlobalChannelInterceptor(patterns = "eventConsumerFlow*")
    @Conditional(TenancyEnabledCondition.class)
    public ChannelInterceptor tenancyEntryChannelInterceptor() {
        return new ReadTenantChannelInterceptor();
    }

    /**
     * Interceptor for propagating tenant information through the channel input -> output path
     * to instantiate downstream sinks and threads with a specific tenant.
     *
     * @return The channel interceptor.
     */
    @Bean
    @GlobalChannelInterceptor(patterns = "*")
    @Conditional(TenancyEnabledCondition.class)
    public ChannelInterceptor tenancyPropagationGlobalChannelInterceptor() {
        return new TenantContextPropagationChannelInterceptor();
    }

    @Bean
    public IntegrationFlow eventConsumerFlow(MessageSelector eventFilter) throws Exception {
        // Inside a @Configuration class, the call to simpleMessageListenerContainer() returns the
        // same singleton bean that ConsumerInitializer starts. The enricher builds the channel
        // name the same way as createChannelName: a message from queue "orders" gets
        // "orders-channel", and the filter then runs before HeaderValueRouter sends the message to
        // that channel.
        return IntegrationFlows.from(Amqp.inboundAdapter(simpleMessageListenerContainer())
                                         .mappedRequestHeaders("*")
                                         .messageConverter(messageConverter())
                                         .autoStartup(false))
                               .enrichHeaders(spec -> spec.headerFunction(HEADER_CHANNEL_OUTPUT,
                                       message -> message.getHeaders().get("amqp_consumerQueue") + "-channel"))
                               .filter(eventFilter)
                               .route(new HeaderValueRouter(HEADER_CHANNEL_OUTPUT))
                               .get();
    }

    /**
     * Create an Application Event Cache in case application compatibility is enabled.
     *
     * @return the synchronized event cache
     */
    @Bean
    @Conditional(ApplicationCompatibilityEnabledCondition.class)
    public Map<String, Long> applicationEventCache() {
        // With the default of 15 minutes this gives 15 * 60 * 1000 = 900000 ms.
        long intervalMillis = eventCacheRefreshInterval * 60 * 1000;
        // LinkedHashMap in access order reorders entries even on get, so every call goes through
        // the synchronized wrapper.
        return Collections.synchronizedMap(new LRUCache(eventCacheCapacity, intervalMillis));
    }

    /**
     * Create an Event Filter for Application compatibility scenarios.
     *
     * @param applicationEventCache the cache of already accepted events
     * @return the message selector
     */
    @Bean
    @Conditional(ApplicationCompatibilityEnabledCondition.class)
    public MessageSelector applicationEventFilter(Map<String, Long> applicationEventCache) {
        return new MessageSelector() {
            @Override
            public boolean accept(Message<?> message) {
                return filterMessage(message, applicationEventCache);
            }
        };
    }

    /**
     * Deduplicates only Event payloads whose sas-event-address is sas.application or
     * sas.application.topic, ignoring case; everything else passes. The topic prefix is checked
     * first because sas.application is a prefix of it, and the extra character removed is the
     * separator after the prefix. For example, queue "sas.application.topic.billing" yields
     * consumer "billing", and event id "e1" gives the key "e1_billing".
     */
    protected static boolean filterMessage(Message<?> message, Map<String, Long> applicationEventCache) {
        final MessageHeaders headers = message.getHeaders();
        final Object payload = message.getPayload();
        final String address = (String) headers.get("sas-event-address");

        if (payload instanceof Event &&
                ("sas.application".equalsIgnoreCase(address)
                    || "sas.application.topic".equalsIgnoreCase(address))) {
            String id = ((Event<?>) payload).getId();
            String consumer = (String) headers.get("amqp_consumerQueue");
            if (consumer.startsWith("sas.application.topic")) {
                consumer = consumer.substring("sas.application.topic".length() + 1);
            } else if (consumer.startsWith("sas.application")) {
                consumer = consumer.substring("sas.application".length() + 1);
            }

            // Strip a trailing instance UUID so that all instances share one key
            if (consumer.length() > 32) {
                Matcher m = UUID_PATTERN.matcher(consumer);
                if (m.matches()) {
                    consumer = m.group(1);
                }
            }

            // Because the key combines event id and consumer name, each consuming service accepts
            // a given event once, while repeats arriving through the other exchange or another
            // instance's queue are rejected.
            String key = id + "_" + consumer;
            // The synchronizedMap wrapper uses itself as its lock, so holding it here makes the
            // check and the put one step relative to every other call on the map.
            synchronized (applicationEventCache) {
                if (applicationEventCache.containsKey(key)) {
                    return false;
                } else {
                    // The stored accept time is what LRUCache compares against its time to live,
                    // and this put is what triggers its eviction check.
                    applicationEventCache.put(key, System.currentTimeMillis());
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Create an Event Filter for compatibility scenarios.
     *
     * @return a message selector that accepts every message
     */
    @Bean
    @Conditional(ApplicationCompatibilityDisabledCondition.class)
    public MessageSelector defaultEventFilter() {
        // Pass-through selector so that eventConsumerFlow always has a MessageSelector to inject
        // when compatibility mode is off.
        return new MessageSelector() {
            @Override
            public boolean accept(Message<?> message) {
                return true;
            }
        };
    }
}
