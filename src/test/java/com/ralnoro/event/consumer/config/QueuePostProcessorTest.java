package com.ralnoro.event.consumer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ralnoro.event.consumer.EventConsumer;
import com.ralnoro.event.consumer.EventListener;
import com.ralnoro.event.model.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.springframework.amqp.core.Binding;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.stereotype.Component;

public class QueuePostProcessorTest {

    static final String PREFIX = "com-ralnoro-event-consumer-config-QueuePostProcessorTest$";

    public static class RecordingListener implements EventListener<Object> {
        final List<Event<Object>> received = new CopyOnWriteArrayList<>();

        @Override
        public void receiveEvent(Event<Object> event) {
            received.add(event);
        }
    }

    @EventConsumer(address = "test.exchange", subjects = {"one", "${test.subject}"}, listener = RecordingListener.class)
    @Component
    static class Consumer {
    }

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    /** Starts an application of the given sources with no broker settings. */
    static ConfigurableApplicationContext start(Object source, String... properties) {
        return new SpringApplicationBuilder(Application.class, source).web(false)
                .properties("spring.application.name=test-app", "spring.rabbitmq.host=")
                .properties(properties).run();
    }

    @Test
    public void consumerGetsQueueBindingsAndChannelWithListener() {
        try (ConfigurableApplicationContext context = start(Consumer.class, "test.subject=two")) {
            String queue = "test.exchange.test-app." + PREFIX + "Consumer";
            assertNotNull(context.getBean(QueueRegistry.class).getQueue(queue));
            Binding first = context.getBean(queue + "-binding-1", Binding.class);
            Binding second = context.getBean(queue + "-binding-2", Binding.class);
            assertEquals("test.exchange", first.getExchange());
            assertEquals(queue, first.getDestination());
            assertEquals("one", first.getRoutingKey());
            assertEquals("two", second.getRoutingKey());

            Event<Object> event = new Event<>();
            context.getBean(queue + "-channel", MessageChannel.class).send(MessageBuilder.withPayload(event)
                    .setHeader(MessageHeaders.CONTENT_TYPE, "application/vnd.sas.event+json").build());
            assertEquals(event, context.getBean(RecordingListener.class).received.get(0));
        }
    }
}
