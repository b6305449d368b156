/*
 * Starts a Spring Boot application that both publishes and consumes events on one topic exchange.
 * On startup the command-line runner wraps each argument in an event and sends it to the exchange
 * with SUBJECT as the routing key. The annotated consumer names the same address and subject and
 * hands events to LoggingListener, which logs them.
 */
package com.ralnoro.event.consumer.example;

import com.ralnoro.event.consumer.EventConsumer;
import com.ralnoro.event.consumer.EventListener;
import com.ralnoro.event.model.Event;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * An example application that consumes events with this library. As the publishing side, it
 * sends each command-line argument as the payload of one event.
 */
@SpringBootApplication
public class ExampleApplication {

    /**
     * Used both as the exchange bean's name and as the address in the consumer annotation and
     * publisher, so the two sides stay on the same exchange.
     */
    static final String ADDRESS = "example.exchange";
    static final String SUBJECT = "example.said";

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Has no body; the annotation alone supplies the address, subject and listener class.
     */
    @Component
    @EventConsumer(address = ADDRESS, subject = SUBJECT, listener = LoggingListener.class)
    public static class ExampleConsumer {
    }

    public static class LoggingListener implements EventListener<Object> {

        private static final Logger logger = LoggerFactory.getLogger(LoggingListener.class);

        @Override
        public void receiveEvent(Event<Object> event) {
            logger.info("Received event {}: payload {}, headers {}", event.getId(), event.getPayload(),
                    event.getHeaders());
        }
    }

    /** The exchange that the publishing side owns. */
    @Bean
    public TopicExchange exampleExchange() {
        return new TopicExchange(ADDRESS);
    }

    @Bean
    public CommandLineRunner publisher(RabbitTemplate template) {
        return args -> {
            // With no arguments, nothing is published.
            for (String arg : args) {
                Event<String> event = new Event<>();
                // A fresh random UUID gives each event a distinct id.
                event.setId(UUID.randomUUID().toString());
                event.setPayload(arg);
                // The post-processor runs after the event is converted to a message and must
                // return it; here it sets the content type before sending.
                template.convertAndSend(ADDRESS, SUBJECT, event, message -> {
                    message.getMessageProperties().setContentType("application/vnd.sas.event+json");
                    return message;
                });
            }
        };
    }
}
