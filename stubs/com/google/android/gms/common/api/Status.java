/*
 * Stand-in for Google Play services' Status (stubs/, not the real library).
 */
package com.google.android.gms.common.api;

public class Status {
    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{success=" + success + "}";
    }
}
