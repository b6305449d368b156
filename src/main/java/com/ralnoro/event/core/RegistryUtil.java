package com.ralnoro.event.core;

import java.lang.annotation.Annotation;

import org.springframework.aop.support.AopUtils;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Helpers for registering beans by their annotations.
 */
public final class RegistryUtil {

    private RegistryUtil() {
    }

    /**
     * @param bean the bean, possibly an AOP or CGLIB proxy
     * @param type the annotation type
     * @return the annotation on the bean's own class, or null
     */
    public static <A extends Annotation> A getBeanAnnotation(Object bean, Class<A> type) {
        // The target class is checked, not the proxy's own class, so annotations on the proxied
        // class are found. Superclasses, interfaces and meta-annotations are searched too.
        return AnnotationUtils.findAnnotation(AopUtils.getTargetClass(bean), type);
    }
}
