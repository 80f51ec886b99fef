/*
 * Checks under Robolectric that a BackgroundTask does its work off the main looper, hands the
 * result to onPostExecute on the main looper, and refuses a second start.
 */
package app.quavetro.ui

import android.os.Looper
import com.belveren.quavetro.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundTaskTest {
    @Test
    fun workRunsOffTheMainThreadItsResultOnItAndASecondStartThrows() {
        var workOnMain: Boolean? = null
        var resultOnMain: Boolean? = null
        var posted: Any? = null
        val task = object : BackgroundTask() {
            override fun doInBackground(vararg params: Any?): Any {
                // Records the thread instead of asserting here, because a failed assertion on a
                // background thread would not fail the test.
                workOnMain = Looper.myLooper() == Looper.getMainLooper()
                return "${params[0]} done"
            }

            override fun onPostExecute(result: Any?) {
                resultOnMain = Looper.myLooper() == Looper.getMainLooper()
                posted = result
            }
        }
        task.start("job")
        // The main looper has not run yet, so the result is not delivered and this start is
        // refused while the first is still in progress.
        assertThrows(IllegalStateException::class.java) { task.start("again") }
        idleUntil { posted != null }
        assertEquals("job done", posted)
        assertFalse(workOnMain!!)
        assertTrue(resultOnMain!!)
        // Still refused once finished, so a task object runs only once.
        assertThrows(IllegalStateException::class.java) { task.start("again") }
    }
}
