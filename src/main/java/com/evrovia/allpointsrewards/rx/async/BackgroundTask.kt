package com.evrovia.allpointsrewards.rx.async

import android.os.AsyncTask

/**
 * Takes a potentially long running background task and a block of code to run with the result,
 * and makes the result available in the UI thread.
 */

internal class BackgroundTask<A>(
    private val background: () -> A,
    private val block: (A) -> Unit
) : AsyncTask<Void, Void, A>() {
    /**
     * Runs off the main thread; an exception here means block is never called.
     */
    override fun doInBackground(vararg params: Void?): A =
        background()

    /**
     * Runs on the main thread, so block may touch UI.
     */
    override fun onPostExecute(result: A) {
        block(result)
    }
}
