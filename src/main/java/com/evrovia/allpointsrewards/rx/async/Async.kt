package com.evrovia.allpointsrewards.rx.async

/**
 * Lets us write some code in the background, then run something on the result in UI land.
 */
fun <A> executeAsync(
    background: () -> A,
    block: (A) -> Unit
) {
    // AsyncTask requires execute to be called from the main thread.
    BackgroundTask(background, block).execute()
}
