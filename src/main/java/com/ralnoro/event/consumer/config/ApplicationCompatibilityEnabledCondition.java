/*
 * Spring condition that matches only when the application compatibility property parses to true,
 * which turns on the event cache and the duplicate-suppressing filter.
 */
package com.ralnoro.event.consumer.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ApplicationCompatibilityEnabledCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        final String enabled = context.getEnvironment().getProperty("sas.event.publish.application.compatibility", "false");
        // parseBoolean ignores case, so "TRUE" also matches.
        return Boolean.parseBoolean(enabled);
    }
}
