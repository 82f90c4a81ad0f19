/*
 * Stand-in for Fabric's AsyncTask (not served by any registry): the platform AsyncTask, so
 * doInBackground runs on a background thread and the result comes back on the main thread.
 */
package io.fabric.sdk.android.services.concurrency;

/**
 * Background task run with execute(); subclasses implement doInBackground.
 */
public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
