package com.ralnoro.event.consumer;

import com.ralnoro.commons.context.tenancy.TenantHolder;
import com.ralnoro.event.model.Event;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Configuration;

/**
 * The application that the tests start around their consumers, against the broker of
 * application.properties.
 */
@Configuration
@EnableAutoConfiguration
public class TestApplication {

    /** Tells this run's events from those that an earlier run left on a durable queue. */
    static final String RUN = UUID.randomUUID().toString();

    /** The argument that leaves out application.properties, and so the connection settings. */
    static final String NO_BROKER = "--spring.config.name=none";

    /** Settings are given as arguments to run, so that they override application.properties. */
    static SpringApplicationBuilder application(Object... sources) {
        // web(false) starts a plain context without a web server.
        return new SpringApplicationBuilder(TestApplication.class).sources(sources).web(false);
    }

    /** Sends an event message with this run's id prefix; headers are name, value pairs. */
    static void publish(RabbitTemplate template, String exchange, String subject, String id, String contentType,
            String eventHeaders, Object... headers) {
        MessageProperties properties = new MessageProperties();
        properties.setContentType(contentType);
        // Headers come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            properties.setHeader((String) headers[i], headers[i + 1]);
        }
        // eventHeaders is pasted as raw JSON members. For example, id "good" with "\"own\":\"x\""
        // gives {"id":"<RUN>good","headers":{"own":"x"},"payload":"good"}.
        String body = "{\"id\":\"" + RUN + id + "\",\"headers\":{" + eventHeaders + "},\"payload\":\"" + id + "\"}";
        // getBytes uses the platform's default charset, which is enough for the ASCII text built
        // here.
        template.send(exchange, subject, new Message(body.getBytes(), properties));
    }

    /** Records each event and the tenant it ran with; throws for the payload "fail". */
    public static class RecordingListener implements EventListener<Object> {
        /**
         * Copy-on-write lists, because the container's threads add entries while the test thread
         * reads them.
         */
        final List<Event<Object>> received = new CopyOnWriteArrayList<>();
        final List<String> tenants = new CopyOnWriteArrayList<>();

        @Override
        public void receiveEvent(Event<Object> event) {
            received.add(event);
            tenants.add(TenantHolder.get());
            // The event is recorded before the throw, so a failing event still counts as received.
            if ("fail".equals(event.getPayload())) {
                throw new IllegalStateException("fail");
            }
        }

        /** Waits up to ten seconds for this run's event with the given id, then gives this run's events. */
        List<Event<Object>> await(String id) throws InterruptedException {
            // At most 100 waits of 100 ms, so ten seconds. It returns without failing if the event
            // never comes, and the caller's assertions catch that.
            for (int i = 0; i < 100 && received.stream().noneMatch(e -> (RUN + id).equals(e.getId())); i++) {
                Thread.sleep(100);
            }
            // Events from earlier runs are left out by the RUN prefix of their id.
            return received.stream().filter(e -> e.getId().startsWith(RUN)).collect(Collectors.toList());
        }
    }
}
