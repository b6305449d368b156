/*
 * Lets Spring configuration load only when tenancy is switched on; a missing property falls back
 * to "false", so tenancy stays off by default.
 */
package com.ralnoro.commons.context.tenancy;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches only when the property "sas.tenancy.enabled" is "true", ignoring case.
 */
public class TenancyEnabledCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Boolean.parseBoolean gives false for anything but "true" in some case, so "yes" or "1"
        // also leave the condition unmatched.
        return Boolean.parseBoolean(context.getEnvironment().getProperty("sas.tenancy.enabled", "false"));
    }
}
