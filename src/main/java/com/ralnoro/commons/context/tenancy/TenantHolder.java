/*
 * Keeps one tenant string per thread in a ThreadLocal; get returns null on a thread that never
 * called set, and set(null) makes it null again.
 */
package com.ralnoro.commons.context.tenancy;

/**
 * Holds the tenant of the current thread.
 */
public final class TenantHolder {

    private static final ThreadLocal<String> TENANT = new ThreadLocal<String>();

    private TenantHolder() {
    }

    public static String get() {
        return TENANT.get();
    }

    public static void set(String tenant) {
        TENANT.set(tenant);
    }
}
