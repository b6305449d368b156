/*
 * Spring condition that is the exact inverse of ApplicationCompatibilityEnabledCondition, so
 * exactly one of the two event filter beans gets registered.
 */
package com.ralnoro.event.consumer.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ApplicationCompatibilityDisabledCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        final String enabled = context.getEnvironment().getProperty("sas.event.publish.application.compatibility", "false");
        // A missing property falls back to "false", and any value other than "true" (in any case)
        // also parses to false.
        return !Boolean.parseBoolean(enabled);
    }
}
