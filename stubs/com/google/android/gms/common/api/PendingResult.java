/*
 * Stand-in for Google Play services' PendingResult (stubs/, not the real library): the stand-in
 * calls complete at once, so the result is already there.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        // This returns on any thread, while the real await throws on the main thread.
        return result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
