/*
 * Runs a one-shot task in three steps: onPreExecute on the main thread, doInBackground on the
 * given dispatcher, then onPostExecute on the main thread with the background result. start passes
 * Dispatchers.Default to execute. status moves from pending to running to finished, so each
 * instance can run only once; calling start again throws IllegalStateException.
 */
package app.quavetro.ui

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs [doInBackground] on a background dispatcher and hands its result to [onPostExecute] on the main thread.
 */
abstract class BackgroundTask {
    private var job: Job? = null
    private var deferred: Deferred<Any?>? = null
    private var cancelled: Boolean = false
    private var status: TaskStatus = TaskStatus.PENDINGStatus

    private fun execute(dispatcher: CoroutineDispatcher, vararg params: Any?) {
        // Only a pending task gets past this check; running and finished both throw.
        if (status != TaskStatus.PENDINGStatus) {
            when (status) {
                TaskStatus.RUNNINGStatus -> throw IllegalStateException("Task is already running.")
                TaskStatus.FINISHEDStatus -> throw IllegalStateException("Task has already been executed")
                else -> {}
            }
        }
        status = TaskStatus.RUNNINGStatus
        GlobalScope.launch(Dispatchers.Main) {
            job = launch(Dispatchers.Main) {
                onPreExecute()
                deferred =
                    async(dispatcher) { doInBackground(params = params) }
            }
            // The async started inside the inner job is that job's child, so join returns only
            // after doInBackground has finished and deferred holds its result.
            job!!.join()
            if (!cancelled) {
                withContext(Dispatchers.Main) {
                    onPostExecute(deferred!!.await())
                    status = TaskStatus.FINISHEDStatus
                }
            }
        }
    }

    /**
     * Wrapper for execute function using default dispatcher.
     */
    fun start(vararg params: Any?) {
        execute(Dispatchers.Default, params = params)
    }

    open fun onPreExecute() {}

    abstract fun doInBackground(vararg params: Any?): Any

    abstract fun onPostExecute(result: Any?)
}
