/*
 * Starts the application without broker settings and checks what a consumer annotation produces:
 * its queue in the QueueRegistry, numbered bindings, a "<queue>-channel" channel, and a listener
 * found by bean name, then by type, or left out. It also checks the queue arguments that the
 * annotation's settings produce, the settings that reach the listener container and the refusals
 * logged for bad subscribers. Messages are sent straight to the channel, so each test can assert
 * right after send. Log text is read from OutputCapture.
 */
package com.ralnoro.event.consumer;

import static com.ralnoro.event.consumer.TestApplication.NO_BROKER;
import static com.ralnoro.event.consumer.TestApplication.application;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.event.consumer.TestApplication.RecordingListener;
import com.ralnoro.event.consumer.config.QueueRegistry;
import com.ralnoro.event.model.Event;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.NestedRuntimeException;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.stereotype.Component;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Queues, bindings, channels and listeners that consumers get, and the container's settings,
 * without a broker.
 */
public class RegistrationTest {

    /**
     * Expected queue names are address, application name, then the class name with dots turned
     * into dashes; for Consumer that is
     * "test.exchange.test-app.com-ralnoro-event-consumer-RegistrationTest$Consumer".
     */
    static final String PREFIX = "test.exchange.test-app.com-ralnoro-event-consumer-RegistrationTest$";
    static final String QUEUE = PREFIX + "Consumer";

    @Rule
    public OutputCapture output = new OutputCapture();

    /**
     * "${test.subject}" resolves to "two" from the start arguments, giving routing keys "one" and
     * "two".
     */
    @Component
    @EventConsumer(address = "test.exchange", subjects = {"one", "${test.subject}"}, listener = RecordingListener.class)
    static class Consumer {
    }

    static ConfigurableApplicationContext start(Object... sources) {
        // NO_BROKER leaves out the connection settings, and the application name becomes part of
        // every queue name.
        return application(sources).run(NO_BROKER, "--spring.application.name=test-app", "--test.subject=two");
    }

    /** Sends an event to the channel of the queue and gives it back. */
    static Event<Object> send(ConfigurableApplicationContext context, String queue) {
        Event<Object> event = new Event<>();
        // The channel delivers on the calling thread, so the listener has the event when send
        // returns and callers can check it without waiting.
        context.getBean(queue + "-channel", MessageChannel.class).send(MessageBuilder.withPayload(event)
                .setHeader(MessageHeaders.CONTENT_TYPE, "application/vnd.sas.event+json").build());
        return event;
    }

    @Test
    public void consumerGetsQueueBindingsAndChannelWithListener() {
        try (ConfigurableApplicationContext context = start(Consumer.class)) {
            assertNotNull(context.getBean(QueueRegistry.class).getQueue(QUEUE));
            // Bindings are named "<queue>-binding-N", numbered from 1 in subject order.
            Binding first = context.getBean(QUEUE + "-binding-1", Binding.class);
            Binding second = context.getBean(QUEUE + "-binding-2", Binding.class);
            assertEquals("test.exchange", first.getExchange());
            assertEquals(QUEUE, first.getDestination());
            assertEquals("one", first.getRoutingKey());
            assertEquals("two", second.getRoutingKey());

            Event<Object> event = send(context, QUEUE);
            // Event has no equals of its own, so this checks that the very object sent reached the
            // listener.
            assertEquals(event, context.getBean(RecordingListener.class).received.get(0));
        }
    }

    public static class OtherListener extends RecordingListener {
    }

    public static class IgnoredListener extends RecordingListener {
    }

    /**
     * listenerName names an existing bean, which is expected to be used in place of the
     * OtherListener type.
     */
    @Component
    @EventConsumer(address = "test.exchange", subject = "s", listenerName = "namedListener", listener = OtherListener.class)
    static class ByName {
        @Bean
        RecordingListener namedListener() {
            return new RecordingListener();
        }
    }

    /**
     * No bean is named "missing", so the listener is expected to be created from OtherListener
     * under the name "OtherListener".
     */
    @Component
    @EventConsumer(address = "test.exchange", subject = "s", listenerName = "missing", listener = OtherListener.class)
    static class ByType {
    }

    /**
     * With ignoreIfNotFound and no IgnoredListener bean, the consumer is expected to be skipped
     * without a queue.
     */
    @Component
    @EventConsumer(address = "test.exchange", subject = "s", listener = IgnoredListener.class, ignoreIfNotFound = true)
    static class Ignored {
    }

    /**
     * Without a listener the consumer is logged and gets no queue.
     */
    @Component
    @EventConsumer(address = "test.exchange", subject = "s")
    static class NoListener {
    }

    /**
     * Two beans of the listener type make lookup by type ambiguous, so startup is expected to
     * fail.
     */
    @Component
    @EventConsumer(address = "test.exchange", subject = "s", listener = OtherListener.class)
    static class TwoOfType {
        @Bean
        OtherListener first() {
            return new OtherListener();
        }

        @Bean
        OtherListener second() {
            return new OtherListener();
        }
    }

    @Test
    public void listenerIsFoundByNameThenByTypeOrLeftOut() {
        try (ConfigurableApplicationContext context = start(ByName.class, ByType.class, Ignored.class, NoListener.class)) {
            Event<Object> byName = send(context, PREFIX + "ByName");
            assertEquals(asList(byName), context.getBean("namedListener", RecordingListener.class).received);
            Event<Object> byType = send(context, PREFIX + "ByType");
            assertEquals(asList(byType), context.getBean("OtherListener", OtherListener.class).received);

            QueueRegistry registry = context.getBean(QueueRegistry.class);
            // Only ByName and ByType got queues; Ignored and NoListener got none.
            assertEquals(2, registry.getQueues().size());
            assertFalse(context.containsBean("IgnoredListener"));
            assertTrue(output.toString().contains("No event listener type specified."));
        }
        try {
            // Reaching close means startup succeeded, and the AssertionError that follows is no
            // NestedRuntimeException, so it escapes the catch and fails the test.
            start(TwoOfType.class).close();
            throw new AssertionError("started with a listener of its own");
        } catch (NestedRuntimeException e) {
            assertTrue(e.getMostSpecificCause() instanceof NoUniqueBeanDefinitionException);
        }
    }

    /**
     * Both subject and subjects are given, and only "a" is expected to be bound; expiration 0 is
     * kept as a message TTL but refused as a queue TTL.
     */
    @Component
    @EventConsumer(address = "test.exchange", subject = "a", subjects = "b", listener = RecordingListener.class,
            configuration = @QueueConfiguration(durable = false, exclusive = true, autoDelete = true,
                    messageExpiration = 0, queueExpiration = 0))
    static class Exclusive {
    }

    @Component
    @EventConsumer(address = "test.exchange", subjects = "b", listener = RecordingListener.class,
            configuration = @QueueConfiguration(queueExpiration = 5000))
    static class Expiring {
    }

    @Component
    @EventConsumer(address = "test.exchange", listener = RecordingListener.class)
    static class NoSubject {
    }

    @Test
    public void queueSettingsReachTheQueue() {
        try (ConfigurableApplicationContext context = start(Exclusive.class, Expiring.class)) {
            List<Queue> queues = context.getBean(QueueRegistry.class).getQueues();
            Queue exclusive = queues.get(0);
            // An exclusive queue's name gets a dash and a 36-character UUID suffix; \Q and \E
            // quote the dots and the "$" of the prefix.
            assertTrue(exclusive.getName().matches("\\Q" + PREFIX + "Exclusive-\\E[0-9a-f-]{36}"));
            assertFalse(exclusive.isDurable());
            assertTrue(exclusive.isExclusive());
            assertTrue(exclusive.isAutoDelete());
            // Only x-message-ttl is present, so the refused queue expiration added no x-expires.
            assertEquals(Collections.singletonMap("x-message-ttl", 0), exclusive.getArguments());
            assertTrue(output.toString().contains("An invalid queue expiration (TTL) value was specified."));
            assertEquals("a", context.getBean(exclusive.getName() + "-binding-1", Binding.class).getRoutingKey());
            assertFalse(context.containsBean(exclusive.getName() + "-binding-2"));

            // Queues come back in the order the consumers were registered.
            Queue expiring = queues.get(1);
            assertTrue(expiring.isDurable());
            assertEquals(Collections.singletonMap("x-expires", 5000), expiring.getArguments());
        }
        try {
            start(NoSubject.class).close();
            throw new AssertionError("started without a subject");
        } catch (NestedRuntimeException e) {
            // A consumer with neither subject nor subjects fails startup with an
            // IllegalStateException.
            assertTrue(e.getMostSpecificCause() instanceof IllegalStateException);
            assertTrue(e.getMostSpecificCause().getMessage().contains("EventConsumer annotation requires"));
        }
    }

    /**
     * Reads the container's private fields in this fixed order so that expected values can be
     * listed.
     */
    static List<Object> settings(SimpleMessageListenerContainer container) {
        return asList(ReflectionTestUtils.getField(container, "prefetchCount"),
                ReflectionTestUtils.getField(container, "concurrentConsumers"),
                ReflectionTestUtils.getField(container, "maxConcurrentConsumers"),
                ReflectionTestUtils.getField(container, "declarationRetries"),
                ReflectionTestUtils.getField(container, "failedDeclarationRetryInterval"));
    }

    @Test
    public void containerSettingsReachTheContainer() {
        try (ConfigurableApplicationContext context = application(Consumer.class).run(NO_BROKER, "--test.subject=two",
                "--sas.event.consumer.prefetchCount=7", "--sas.event.consumer.threadPoolSize=2",
                "--sas.event.consumer.maxThreadPoolSize=3", "--sas.event.consumer.declarationRetryCount=4",
                "--sas.event.consumer.declarationRetryInterval=500")) {
            // The properties map to the fields in order: prefetchCount, threadPoolSize,
            // maxThreadPoolSize, declarationRetryCount, declarationRetryInterval; 500L because the
            // interval field is a long and asList compares boxed values.
            assertEquals(asList(7, 2, 3, 4, 500L), settings(context.getBean(SimpleMessageListenerContainer.class)));
        }
    }

    @Test
    public void containerStaysStoppedWithoutSettingsOrQueues() {
        try (ConfigurableApplicationContext context = start(Consumer.class)) {
            SimpleMessageListenerContainer container = context.getBean(SimpleMessageListenerContainer.class);
            assertFalse(container.isRunning());
            assertTrue(output.toString().contains("due to missing configuration properties"));
            // Without connection settings the container keeps the defaults of a freshly built one.
            assertEquals(settings(new SimpleMessageListenerContainer()), settings(container));
        }
        // Broker settings are present here, but NoListener registers no queue, so the container
        // still does not start.
        try (ConfigurableApplicationContext context = application(NoListener.class).run()) {
            assertFalse(context.getBean(SimpleMessageListenerContainer.class).isRunning());
            assertTrue(output.toString().contains("No consumers have been registered."));
        }
    }

    @Component
    @QueueSubscriber(queueName = QUEUE, listener = OtherListener.class)
    static class ToDirectChannel {
    }

    @Component
    @QueueSubscriber(queueName = "unknown", listener = OtherListener.class)
    static class ToUnknownQueue {
    }

    @Component
    @QueueSubscriber(queueName = "", listener = OtherListener.class)
    static class ToNoQueue {
    }

    @Test
    public void subscriberIsRefusedWithoutPublishSubscribeChannel() {
        try (ConfigurableApplicationContext context = start(Consumer.class, ToDirectChannel.class,
                ToUnknownQueue.class, ToNoQueue.class)) {
            // The direct channel keeps only the consumer's own listener, and the refused
            // subscriber added none.
            assertEquals(1, context.getBean(QUEUE + "-channel", DirectChannel.class).getSubscriberCount());
            // None of the three subscribers created its listener bean.
            assertFalse(context.containsBean("OtherListener"));
            assertTrue(output.toString().contains("this queue does not allow for multiple consumers"));
            assertTrue(output.toString().contains("Unable to find queue unknown."));
            assertTrue(output.toString().contains("Empty queue name specified."));
        }
    }
}
