/*
 * Funnels AWT window geometry events into one callback; componentHidden keeps the adapter's empty
 * default, so hiding a window publishes nothing.
 */
package ai.sysalia.windows.ui

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/** Calls [publish] whenever the window is moved, resized or shown. */
internal class PublishOnComponentEvent(private val publish: () -> Unit) : ComponentAdapter() {
    override fun componentMoved(e: ComponentEvent?) {
        publish()
    }

    override fun componentResized(e: ComponentEvent?) {
        publish()
    }

    override fun componentShown(e: ComponentEvent?) {
        publish()
    }
}
