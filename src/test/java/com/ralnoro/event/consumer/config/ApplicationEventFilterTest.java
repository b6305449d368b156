/*
 * Calls ConsumerConfiguration.filterMessage with a fresh map and checks which messages it keeps
 * (true) or drops (false), keyed by event id, address and consumer queue. It also checks that
 * LRUCache drops entries beyond its capacity or older than its interval.
 */
package com.ralnoro.event.consumer.config;

import static com.ralnoro.event.consumer.config.ConsumerConfiguration.filterMessage;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.event.model.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;

/**
 * The rules by which application compatibility drops repeated events.
 */
public class ApplicationEventFilterTest {

    static Message<?> message(Object payload, String address, String queue) {
        return MessageBuilder.withPayload(payload).setHeader("sas-event-address", address)
                .setHeader("amqp_consumerQueue", queue).build();
    }

    @Test
    public void repeatedEventIsDroppedOncePerConsumer() {
        Map<String, Long> cache = new HashMap<>();
        Event<Object> event = new Event<>();
        event.setId("e-1");
        // The first copy from "sas.application" is kept and remembered in the cache.
        assertTrue(filterMessage(message(event, "sas.application", "sas.application.app.C-" + UUID.randomUUID()), cache));
        // The same id through the topic address, in upper case and with another UUID suffix, is
        // dropped: the test expects the address case and the suffix to be ignored.
        assertFalse(filterMessage(message(event, "SAS.APPLICATION.TOPIC", "sas.application.topic.app.C-" + UUID.randomUUID()),
                cache));
        // A different consumer queue is kept even though the event id is already known.
        assertTrue(filterMessage(message(event, "sas.application", "sas.application.app.Other"), cache));
        // Run twice to show that other addresses and payloads that aren't Events are never
        // dropped.
        for (int i = 0; i < 2; i++) {
            assertTrue(filterMessage(message(event, "orders", "orders.app.C"), cache));
            assertTrue(filterMessage(message("text", "sas.application", "sas.application.app.C"), cache));
        }
    }

    @Test
    public void cacheDropsEntriesPastCapacityOrInterval() {
        long now = System.currentTimeMillis();
        LRUCache full = new LRUCache(2, 60000);
        full.put("a", now);
        full.put("b", now);
        full.put("c", now);
        // Capacity 2: adding "c" evicts "a", the oldest entry.
        assertEquals(asList("b", "c"), new ArrayList<>(full.keySet()));

        LRUCache expiring = new LRUCache(10, 1000);
        // An entry 2000 ms old is past the 1000 ms interval and is dropped.
        expiring.put("old", now - 2000);
        expiring.put("new", now);
        assertEquals(asList("new"), new ArrayList<>(expiring.keySet()));
    }
}
