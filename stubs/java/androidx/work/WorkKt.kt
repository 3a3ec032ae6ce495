/*
 * Stand-in for the two helpers of androidx.work:work-runtime-ktx 2.3.4 (not served by any
 * registry) that the code calls: OneTimeWorkRequestBuilder and workDataOf.
 */
package androidx.work

inline fun <reified W : ListenableWorker> OneTimeWorkRequestBuilder() = OneTimeWorkRequest.Builder(W::class.java)

fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data.Builder().putAll(mapOf(*pairs)).build()
