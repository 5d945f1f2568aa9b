package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue

object ThreadUtils {

    /**
     * A task for the main thread: invoking it runs [run] at once when the caller is on the main thread, else posts it there.
     */
    abstract class MainThreadRunnable : Runnable {
        operator fun invoke() {
            // On the main thread the task runs at once, so its effects are visible when invoke()
            // returns.
            if (thisIsUiThread()) {
                run()
            } else {
                Handler(Looper.getMainLooper()).post(this)
            }
        }
    }

    /**
     * A worker task that runs after all tasks added before it.
     */
    abstract class SequencedThreadRunnable(val threadName: String) : Runnable

    /**
     * A worker task that replaces a waiting task of the same name, so that only the newest runs.
     */
    abstract class ReplaceThreadRunnable(val threadName: String) : Runnable

    /**
     * The background thread that runs its tasks one after another, in the order added.
     */
    class Worker : Thread("ImgLyWorker") {
        private val tasks = LinkedBlockingQueue<Runnable>()

        init {
            // A daemon thread, so the JVM can exit while the worker waits in take().
            isDaemon = true
        }

        /**
         * Synchronized, so the removal and the put are one step with respect to other addTask
         * calls.
         */
        @Synchronized
        fun addTask(task: Runnable) {
            if (task is ReplaceThreadRunnable) {
                // Only waiting tasks are removed. One that is already running finishes.
                tasks.removeIf { it is ReplaceThreadRunnable && it.threadName == task.threadName }
            }
            tasks.put(task)
        }

        override fun run() {
            while (true) {
                // A task that throws ends this loop and the thread with it, so tasks must catch
                // their own errors.
                tasks.take().run()
            }
        }
    }

    /**
     * The one background worker.
     */
    @JvmStatic
    val worker: Worker by lazy { Worker().also { it.start() } }

    @JvmStatic
    fun thisIsUiThread(): Boolean = Looper.getMainLooper().isCurrentThread
}
