package com.ralnoro.event.core.channel.interceptor;

import com.ralnoro.commons.context.tenancy.TenantHolder;

import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.support.ChannelInterceptorAdapter;
import org.springframework.messaging.support.ExecutorChannelInterceptor;

/**
 * Carries the tenant along the channel path: a message sent without a "__tenant" header gets the
 * tenant of the sending thread, and a handler on another thread gets TenantHolder set from it.
 */
public class TenantContextPropagationChannelInterceptor extends ChannelInterceptorAdapter
        implements ExecutorChannelInterceptor {

    static final String HEADER_TENANT = "__tenant";

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        String tenant = TenantHolder.get();
        // A tenant already in the header wins over the sending thread's tenant, so a tenant
        // carried in from the broker is not overwritten.
        if (tenant == null || message.getHeaders().containsKey(HEADER_TENANT)) {
            return message;
        }
        return MessageBuilder.fromMessage(message).setHeader(HEADER_TENANT, tenant).build();
    }

    @Override
    public Message<?> beforeHandle(Message<?> message, MessageChannel channel, MessageHandler handler) {
        String tenant = (String) message.getHeaders().get(HEADER_TENANT);
        // Without the header, the handling thread keeps whatever tenant it already had.
        if (tenant != null) {
            TenantHolder.set(tenant);
        }
        return message;
    }

    /**
     * The tenant set in beforeHandle is not reset here and stays on the handling thread.
     */
    @Override
    public void afterMessageHandled(Message<?> message, MessageChannel channel, MessageHandler handler,
            Exception ex) {
    }
}
