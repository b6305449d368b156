package com.ralnoro.event.consumer.channel.interceptor;

import com.ralnoro.commons.context.tenancy.TenantHolder;
import com.ralnoro.event.model.Event;
import com.ralnoro.event.model.EventHeaders;

import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.ChannelInterceptorAdapter;

/**
 * A channel interceptor for reading the tenant from the message header and
 * populating the tenant into {@link TenantHolder}.
 *
 */
public class ReadTenantChannelInterceptor extends ChannelInterceptorAdapter {

    /**
     * The transport header "__tenant" takes precedence over the event's own header. If neither
     * holds a tenant, TenantHolder is left as it was before this call.
     */
    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        final Object payload = message.getPayload();
        final MessageHeaders headers = message.getHeaders();
        // The header value must be a String, or this cast throws a ClassCastException.
        String tenant = (String) headers.get("__tenant");

        if (null != tenant) {
            // If tenant header has value, then directly set it to context
            TenantHolder.set(tenant);
        } else {
            // If tenant header is missing value, check payload header
            if (payload instanceof Event) {
                Event<?> event = (Event<?>) payload;
                EventHeaders eventHeaders = event.getHeaders();
                // messages in the deferred queue don't have tenant in the message header,
                // but they have tenant in payload
                if (eventHeaders.containsHeader("__tenant")) {
                    String tenantAttribute = (String) eventHeaders.get("__tenant");
                    TenantHolder.set(tenantAttribute);
                    // Returning the rebuilt message makes later interceptors and handlers see
                    // "__tenant" as a transport header.
                    return MessageBuilder.fromMessage(message).setHeaderIfAbsent("__tenant", tenantAttribute)
                                         .copyHeadersIfAbsent(message.getHeaders()).build();
                }
            }
        }

        // Reached when the tenant came from the transport header or was found nowhere; the message
        // passes through unchanged.
        return super.preSend(message, channel);
    }
}
