package com.ralnoro.event.consumer;

import static com.ralnoro.event.consumer.TestApplication.NO_BROKER;
import static com.ralnoro.event.consumer.TestApplication.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralnoro.event.consumer.TestApplication.RecordingListener;
import com.ralnoro.event.consumer.config.QueueRegistry;
import com.ralnoro.event.model.Event;

import org.junit.Test;
import org.springframework.amqp.core.Binding;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.stereotype.Component;

/**
 * Queues, bindings and channels that consumers get, without a broker.
 */
public class QueuePostProcessorTest {

    static final String PREFIX = "com-ralnoro-event-consumer-QueuePostProcessorTest$";

    @Component
    @EventConsumer(address = "test.exchange", subjects = {"one", "${test.subject}"}, listener = RecordingListener.class)
    static class Consumer {
    }

    /** Sends an event to the channel of the queue and gives it back. */
    static Event<Object> send(ConfigurableApplicationContext context, String queue) {
        Event<Object> event = new Event<>();
        context.getBean(queue + "-channel", MessageChannel.class).send(MessageBuilder.withPayload(event)
                .setHeader(MessageHeaders.CONTENT_TYPE, "application/vnd.sas.event+json").build());
        return event;
    }

    @Test
    public void consumerGetsQueueBindingsAndChannelWithListener() {
        try (ConfigurableApplicationContext context = application(Consumer.class).run(NO_BROKER,
                "--spring.application.name=test-app", "--test.subject=two")) {
            String queue = "test.exchange.test-app." + PREFIX + "Consumer";
            assertNotNull(context.getBean(QueueRegistry.class).getQueue(queue));
            Binding first = context.getBean(queue + "-binding-1", Binding.class);
            Binding second = context.getBean(queue + "-binding-2", Binding.class);
            assertEquals("test.exchange", first.getExchange());
            assertEquals(queue, first.getDestination());
            assertEquals("one", first.getRoutingKey());
            assertEquals("two", second.getRoutingKey());

            Event<Object> event = send(context, queue);
            assertEquals(event, context.getBean(RecordingListener.class).received.get(0));
        }
    }
}
