package com.ralnoro.event.consumer.config;

import com.ralnoro.event.consumer.EventListener;
import com.ralnoro.event.model.Event;
import com.ralnoro.event.model.EventHeaders;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

/**
 * <p>An adapter for invoking the event handler.</p>
 */
public class QueueListener<T> {

    private static final Logger logger = LoggerFactory.getLogger(QueueListener.class);
	
    private EventListener<T> eventListener;

    /**
	 * Constructs an instance of this class based on the specified listener.
	 * @param eventListener The actual listener for an event
	 */
	public QueueListener(EventListener<T> eventListener) {
		this.eventListener = eventListener;
	}

    /**
     * <p>If the incoming message is an event, this method calls the eventListener's
     * <code>receiveEvent</code> method. Exceptions thrown by the listener are
     * logged and not propagated.</p>
     *
     * <p>This method emits relevant diagnostic messages in the event that the event object is not the expected type.</p>
     *
     * @param msg The incoming msg from the output channel
     */
    public void handleEvent(Message<Event<T>> msg) {

        if (logger.isDebugEnabled()) {
            String channelName = (String) msg.getHeaders().get(ConsumerConfiguration.HEADER_CHANNEL_OUTPUT);
            logger.debug("Received event on output channel {}.  Sending event to listener.", channelName);
        }

        // Perform some basic validation on the message parameters
        final MessageHeaders headers = msg.getHeaders();
        final Object contentType = headers.get(MessageHeaders.CONTENT_TYPE);
        // Requires an exact, case-sensitive String match. A value carrying parameters, or one held
        // as a non-String type, is rejected.
        if (!"application/vnd.sas.event+json".equals(contentType)) {
            logger.warn("Received message of an unknown type ({}).  The message will not be sent to consumers.", contentType);
            return;
        }

        Object payload = msg.getPayload();
        if (!(payload instanceof Event)) {
            logger.debug("Invalid message payload of type '{}' - cannot send event to consumers.",
                    payload.getClass().getName());
            return;
        }

        // T is not verified. A mismatched payload type surfaces inside the listener and is caught
        // below.
        final Event<T> event = msg.getPayload();
        
        try {
            // Headers are copied first so the listener sees the sas-* values. Exceptions are
            // logged and swallowed and never reach the flow. Errors that are not Exceptions still
            // propagate.
            copyHeaders(headers, event);
            eventListener.receiveEvent(event);
        } catch (Exception e) {
            logger.error("Consumer '{}' failed to process event: {}", 
            		this.eventListener.getClass().getName(),
                    e.getLocalizedMessage());

            if (logger.isDebugEnabled()) {
                logger.debug("Event details: {}", event.toString());
                logger.debug("Exception details: ", e);
            }
        }
    }
    
    /**
     * Copies header values from the transport headers to event( meta-data) headers.
     *
     * @param headers the transport headers
     * @param event the event to update
     */
    private void copyHeaders(MessageHeaders headers, Event<T> event) {
        final EventHeaders eventHeaders = event.getHeaders();
        eventHeaders.set("sas-content-type", headers.get("contentType"));
        // With no transport timestamp, the publish time falls back to the time of consumption.
        eventHeaders.set("sas-published-timestamp", this.parseTimeStampHeader(headers.getTimestamp()));
        // Populate the header with Trace ID, read from spanTraceId or, if absent, from X-B3-TraceId
        Object traceId = headers.get("spanTraceId");
        if (null == traceId) {
            traceId = headers.get("X-B3-TraceId");
        }
        // Set to null when neither trace header is present.
        eventHeaders.set("sas-trace-id", traceId);
    }
    
    private Date parseTimeStampHeader(Long timestamp) {
        return timestamp == null ? new Date() : new Date(timestamp.longValue());
    }
}
