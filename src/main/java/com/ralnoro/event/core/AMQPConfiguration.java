package com.ralnoro.event.core;

import com.ralnoro.event.model.Event;

import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.support.converter.DefaultClassMapper;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.util.StringUtils;

/**
 * The connection to the message broker, from the "spring.rabbitmq.*" settings, and the
 * conversion of JSON message bodies to events.
 */
public class AMQPConfiguration {

    /**
     * Each setting defaults to empty, so a missing property leaves the field empty, or the port
     * null, and startup goes on.
     */
    @Value("${spring.rabbitmq.host:}")
    private String  host;

    @Value("${spring.rabbitmq.port:}")
    private Integer port;

    @Value("${spring.rabbitmq.username:}")
    private String  username;

    @Value("${spring.rabbitmq.password:}")
    private String  password;

    /**
     * @return true when the connection settings are valid
     */
    public boolean isEnabled() {
        return validateConnectionSettings();
    }

    /**
     * @return true when host, port, username and password are all set
     */
    public boolean validateConnectionSettings() {
        // A host, username or password of only whitespace counts as unset.
        return StringUtils.hasText(host) && port != null && StringUtils.hasText(username)
                && StringUtils.hasText(password);
    }

    /**
     * Without valid settings the factory keeps its defaults and nothing opens a connection.
     *
     * @return the connection factory on the configured broker
     */
    @Bean
    public CachingConnectionFactory connectionFactory() {
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        // The four settings are applied together or not at all, so the factory never points at a
        // partly configured broker.
        if (validateConnectionSettings()) {
            connectionFactory.setHost(host);
            connectionFactory.setPort(port);
            connectionFactory.setUsername(username);
            connectionFactory.setPassword(password);
        }
        return connectionFactory;
    }

    /**
     * @return a converter of JSON bodies to {@link Event}, with or without a type id header
     */
    @Bean
    public MessageConverter messageConverter() {
        // With a default type, a body without a type id header is still read as an Event.
        DefaultClassMapper classMapper = new DefaultClassMapper();
        classMapper.setDefaultType(Event.class);
        Jackson2JsonMessageConverter converter = new Jackson2JsonMessageConverter();
        converter.setClassMapper(classMapper);
        return converter;
    }
}
