package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The state of an edit: the edited image's size in pixels, and the listeners of the events that its settings dispatch.
 */
class StateHandler(val imageWidth: Int, val imageHeight: Int) {
    /**
     * Copy-on-write, so a listener added during dispatch causes no ConcurrentModificationException
     * and only hears later events.
     */
    private val listeners = CopyOnWriteArrayList<(String) -> Unit>()

    fun addListener(listener: (String) -> Unit) {
        listeners.add(listener)
    }

    fun dispatchEvent(event: String) {
        // Listeners run on the dispatching thread, in the order they were added.
        listeners.forEach { it(event) }
    }
}
