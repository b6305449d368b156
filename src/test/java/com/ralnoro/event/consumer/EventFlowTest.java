package com.ralnoro.event.consumer;

import static com.ralnoro.event.consumer.TestApplication.RUN;
import static com.ralnoro.event.consumer.TestApplication.application;
import static com.ralnoro.event.consumer.TestApplication.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.event.consumer.TestApplication.RecordingListener;
import com.ralnoro.event.model.Event;
import com.ralnoro.event.model.EventHeaders;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Events through the real broker and the consumer flow.
 */
public class EventFlowTest {

    static final String EVENT = "application/vnd.sas.event+json";

    @Rule
    public OutputCapture output = new OutputCapture();

    @Component
    @EventConsumer(address = "test.flow", subject = "test.flow.subject", listener = RecordingListener.class)
    static class FlowConsumer {
        @Bean
        TopicExchange flowExchange() {
            return new TopicExchange("test.flow");
        }
    }

    @Test
    public void publishedEventReachesListenerPastErrors() throws Exception {
        try (ConfigurableApplicationContext context = application(FlowConsumer.class).run()) {
            RabbitTemplate template = context.getBean(RabbitTemplate.class);
            publish(template, "test.flow", "test.flow.subject", "other", "application/json", "");
            publish(template, "test.flow", "test.flow.subject", "fail", EVENT, "");
            publish(template, "test.flow", "test.flow.subject", "good", EVENT, "\"own\":\"x\"", "spanTraceId", "t-1");

            List<Event<Object>> received = context.getBean(RecordingListener.class).await("good");
            assertEquals(2, received.size());
            assertEquals(RUN + "fail", received.get(0).getId());
            Event<Object> event = received.get(1);
            assertEquals("good", event.getPayload());
            EventHeaders headers = event.getHeaders();
            assertEquals("x", headers.get("own"));
            assertEquals(EVENT, headers.get("sas-content-type"));
            assertNotNull(headers.get("sas-published-timestamp"));
            assertEquals("t-1", headers.get("sas-trace-id"));
            assertTrue(output.toString().contains("Received message of an unknown type (application/json)"));
            assertTrue(output.toString().contains("failed to process event: fail"));
        }
    }
}
