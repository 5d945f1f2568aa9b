/*
 * Checks that, while the worker is blocked, three replace tasks queued under one name leave only
 * the newest to run; a final sequenced task marks when the queue has drained.
 */
package ly.img.android.pesdk.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class ThreadUtilsTest {

    @Test
    fun onlyTheNewestWaitingReplaceTaskRuns() {
        // Opened only after all tasks are queued, so the busy task holds the worker while the
        // replace tasks wait.
        val release = CountDownLatch(1)
        val done = CountDownLatch(1)
        val ran = Collections.synchronizedList(ArrayList<String>())
        val worker = ThreadUtils.worker
        worker.addTask(object : ThreadUtils.SequencedThreadRunnable("busy") {
            override fun run() {
                release.await()
            }
        })
        for (name in listOf("first", "second", "third")) {
            worker.addTask(object : ThreadUtils.ReplaceThreadRunnable("cache") {
                override fun run() {
                    ran.add(name)
                }
            })
        }
        worker.addTask(object : ThreadUtils.SequencedThreadRunnable("done") {
            override fun run() {
                done.countDown()
            }
        })
        release.countDown()
        // Times out after ten seconds rather than hanging if the done task never runs.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(listOf("third"), ran)
    }
}
