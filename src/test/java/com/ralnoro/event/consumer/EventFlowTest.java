/*
 * Starts the full test application against the broker of application.properties and checks what
 * reaches a consumer's listener. It covers messages of unknown type and a failing listener, the
 * dropping of an event that arrives through two compatible exchanges, the tenant a listener runs
 * with, and two subscribers on one queue. Each test runs its own context in try-with-resources, so
 * its consumers stop before the next test. Ids carry the RUN prefix, and RecordingListener.await
 * keeps only this run's events, so events left on durable queues by earlier runs don't count.
 * OutputCapture gathers the log lines the tests search.
 */
package com.ralnoro.event.consumer;

import static com.ralnoro.event.consumer.TestApplication.RUN;
import static com.ralnoro.event.consumer.TestApplication.application;
import static com.ralnoro.event.consumer.TestApplication.publish;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.commons.context.tenancy.TenantHolder;
import com.ralnoro.event.consumer.RegistrationTest.OtherListener;
import com.ralnoro.event.consumer.TestApplication.RecordingListener;
import com.ralnoro.event.consumer.config.ConsumerConfiguration;
import com.ralnoro.event.consumer.config.QueueRegistry;
import com.ralnoro.event.model.Event;
import com.ralnoro.event.model.EventHeaders;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.integration.channel.ExecutorChannel;
import org.springframework.integration.channel.PublishSubscribeChannel;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.stereotype.Component;

/**
 * Events through the real broker and the consumer flow.
 */
public class EventFlowTest {

    /**
     * The event content type; the first test expects only messages of this type to reach the
     * listener, while plain application/json gets the unknown-type log line.
     */
    static final String EVENT = "application/vnd.sas.event+json";

    /**
     * Collects console output so the tests can assert on log text.
     */
    @Rule
    public OutputCapture output = new OutputCapture();

    /**
     * The consumer's queue is bound to exchange "test.flow" with the subject as routing key, and
     * its events go to the RecordingListener bean.
     */
    @Component
    @EventConsumer(address = "test.flow", subject = "test.flow.subject", listener = RecordingListener.class)
    static class FlowConsumer {
        @Bean
        TopicExchange flowExchange() {
            // Gives the consumer's binding and the test's publish calls an exchange to use.
            return new TopicExchange("test.flow");
        }
    }

    @Test
    public void publishedEventReachesListenerPastErrors() throws Exception {
        try (ConfigurableApplicationContext context = application(FlowConsumer.class).run()) {
            RabbitTemplate template = context.getBean(RabbitTemplate.class);
            // Three messages in order: "other" has the wrong content type, "fail" makes
            // RecordingListener throw, and "good" comes last with an event header "own" and a
            // message header spanTraceId.
            publish(template, "test.flow", "test.flow.subject", "other", "application/json", "");
            publish(template, "test.flow", "test.flow.subject", "fail", EVENT, "");
            publish(template, "test.flow", "test.flow.subject", "good", EVENT, "\"own\":\"x\"", "spanTraceId", "t-1");

            // Waiting for "good", the last one sent, gives time for the two messages before it;
            // size 2 shows "other" never reached the listener and the exception from "fail" did
            // not stop the consumer.
            List<Event<Object>> received = context.getBean(RecordingListener.class).await("good");
            assertEquals(2, received.size());
            assertEquals(RUN + "fail", received.get(0).getId());
            Event<Object> event = received.get(1);
            assertEquals("good", event.getPayload());
            EventHeaders headers = event.getHeaders();
            assertEquals("x", headers.get("own"));
            // The consumer is expected to add sas-content-type from the message content type, a
            // publish timestamp, and sas-trace-id copied from spanTraceId.
            assertEquals(EVENT, headers.get("sas-content-type"));
            assertNotNull(headers.get("sas-published-timestamp"));
            assertEquals("t-1", headers.get("sas-trace-id"));
            assertTrue(output.toString().contains("Received message of an unknown type (application/json)"));
            assertTrue(output.toString().contains("failed to process event: fail"));
        }
    }

    /**
     * Listens on "sas.application", the address that the compatibility rules treat specially.
     */
    @Component
    @EventConsumer(address = "sas.application", subject = "test.compat", listener = RecordingListener.class)
    static class CompatConsumer {
        @Bean
        TopicExchange applicationExchange() {
            return new TopicExchange("sas.application");
        }

        /**
         * A second exchange, so the same event id can reach the consumer a second time.
         */
        @Bean
        TopicExchange applicationTopicExchange() {
            return new TopicExchange("sas.application.topic");
        }
    }

    @Test
    public void compatibleEventReachesListenerOnce() throws Exception {
        // Compatibility is on, and a cache capacity of 1 bounds how many event ids the consumer
        // remembers.
        try (ConfigurableApplicationContext context = application(CompatConsumer.class).run(
                "--sas.event.publish.application.compatibility=true", "--sas.event.consumer.eventCacheCapacity=1")) {
            RabbitTemplate template = context.getBean(RabbitTemplate.class);
            // The same id "twice" goes through both exchanges, each with a sas-event-address
            // header naming the exchange it came through.
            publish(template, "sas.application", "test.compat", "twice", EVENT, "", "sas-event-address", "sas.application");
            publish(template, "sas.application.topic", "test.compat", "twice", EVENT, "",
                    "sas-event-address", "sas.application.topic");
            // behind the second copy on the same queue
            publish(template, "sas.application.topic", "test.compat", "last", EVENT, "",
                    "sas-event-address", "sas.application.topic");

            // Once "last" has arrived, the second copy sent before it on the same queue has been
            // handled as well.
            List<Event<Object>> received = context.getBean(RecordingListener.class).await("last");
            // Exactly "twice" then "last": the second copy of "twice" was dropped and not passed
            // to the listener.
            assertEquals(asList(RUN + "twice", RUN + "last"),
                    received.stream().map(Event::getId).collect(Collectors.toList()));
            // With capacity 1 the application event cache holds a single entry, whatever ids
            // passed through it.
            assertEquals(1, context.getBean("applicationEventCache", Map.class).size());
        }
    }

    @Component
    @EventConsumer(address = "test.tenant", subject = "test.tenant.subject", listener = RecordingListener.class)
    static class TenantConsumer {
        @Bean
        TopicExchange tenantExchange() {
            return new TopicExchange("test.tenant");
        }

        @Bean
        ExecutorChannel otherThreadChannel() {
            return new ExecutorChannel(Executors.newSingleThreadExecutor());
        }
    }

    @Test
    public void listenerRunsWithTenantOfEvent() throws Exception {
        // Setting sas.tenancy.enabled makes TenancyEnabledCondition match, which is what lets the
        // tenant handling load.
        try (ConfigurableApplicationContext context = application(TenantConsumer.class).run("--sas.tenancy.enabled=true")) {
            RabbitTemplate template = context.getBean(RabbitTemplate.class);
            // "both" has a message header __tenant=t1 and an event header __tenant=t2; "own" has
            // only the event header t3. The expected t1 then t3 means the message header wins and
            // the event header is the fallback.
            publish(template, "test.tenant", "test.tenant.subject", "both", EVENT, "\"__tenant\":\"t2\"", "__tenant", "t1");
            publish(template, "test.tenant", "test.tenant.subject", "own", EVENT, "\"__tenant\":\"t3\"");

            RecordingListener listener = context.getBean(RecordingListener.class);
            listener.await("own");
            // Only the last two entries are checked, because events from earlier runs may have
            // been recorded first.
            assertEquals(asList("t1", "t3"), listener.tenants.subList(listener.tenants.size() - 2, listener.tenants.size()));

            // a handler on another thread gets the tenant of the sending thread
            BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
            ExecutorChannel channel = context.getBean("otherThreadChannel", ExecutorChannel.class);
            channel.subscribe(message -> {
                seen.add(message.getHeaders().get("__tenant"));
                seen.add(TenantHolder.get());
            });
            // preSend sees t4 on the test thread and adds it as the __tenant header; beforeHandle
            // sets it on the executor thread.
            TenantHolder.set("t4");
            channel.send(new GenericMessage<>("payload"));
            // Clearing the tenant straight after send means the handler's t4 can only come from
            // the header.
            TenantHolder.set(null);
            // poll returns null if the handler has not run within ten seconds, which fails the
            // assertion.
            assertEquals("t4", seen.poll(10, TimeUnit.SECONDS));
            assertEquals("t4", seen.poll(10, TimeUnit.SECONDS));
        }
    }

    static final String PUBSUB = "test.pubsub";

    @Component
    @Import(ConsumerConfiguration.class)
    static class PublishSubscribeQueue {
        @Bean
        Queue publishSubscribeQueue(QueueRegistry registry) {
            // Not durable, not exclusive and auto-delete, so the queue does not outlast the test.
            Queue queue = new Queue(PUBSUB, false, false, true);
            // Registered by hand so the subscribers can find the queue by name in the registry.
            registry.addQueue(queue);
            return queue;
        }

        /**
         * The "<queue>-channel" name is how subscribers find the channel; a publish-subscribe
         * channel lets more than one subscriber attach, which a direct channel refuses.
         */
        @Bean(name = PUBSUB + "-channel")
        PublishSubscribeChannel publishSubscribeChannel() {
            return new PublishSubscribeChannel();
        }
    }

    @Component
    @DependsOn("publishSubscribeQueue")
    @QueueSubscriber(queueName = PUBSUB, listener = RecordingListener.class)
    static class FirstSubscriber {
    }

    @Component
    @DependsOn("publishSubscribeQueue")
    @QueueSubscriber(queueName = PUBSUB, listener = OtherListener.class)
    static class SecondSubscriber {
    }

    @Test
    public void subscribersReceiveQueueEvents() throws Exception {
        try (ConfigurableApplicationContext context = application(PublishSubscribeQueue.class, FirstSubscriber.class,
                SecondSubscriber.class).run()) {
            // The empty exchange name is the AMQP default exchange, which routes by queue name, so
            // PUBSUB as the routing key reaches the queue.
            publish(context.getBean(RabbitTemplate.class), "", PUBSUB, "shared", EVENT, "");
            // Each subscriber's listener gets the same single event.
            assertEquals(1, context.getBean("RecordingListener", RecordingListener.class).await("shared").size());
            assertEquals(1, context.getBean(OtherListener.class).await("shared").size());
        }
    }
}
