package com.ralnoro.event.core;

import org.springframework.core.env.Environment;

/**
 * Helpers for event names.
 */
public final class EventUtil {

    private EventUtil() {
    }

    /**
     * @param environment the application's environment
     * @return the value of "spring.application.name"
     */
    public static String getApplicationName(Environment environment) {
        // Null when "spring.application.name" is not set, so callers building names from it must
        // allow for that.
        return environment.getProperty("spring.application.name");
    }
}
