package com.ralnoro.event.model;

/**
 * An event as carried in the JSON body of an event message: its id, its headers (meta-data) and
 * its payload.
 *
 * @param <T> the payload type
 */
public class Event<T> {

    private String id;
    /**
     * Starts empty, so getHeaders is non-null unless setHeaders(null) is called.
     */
    private EventHeaders headers = new EventHeaders();
    private T payload;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public EventHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(EventHeaders headers) {
        this.headers = headers;
    }

    public T getPayload() {
        return payload;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "Event [id=" + id + ", headers=" + headers + ", payload=" + payload + "]";
    }
}
