// Stand-in for the IDE's inlay presentations: the listener an inlay calls while the mouse is over it.
package com.intellij.codeInsight.hints

import java.awt.Point
import java.awt.event.MouseEvent

interface InlayPresentationFactory {
    interface HoverListener {
        /** The mouse moved over the inlay; [translated] is the event's point in the inlay. */
        fun onHover(event: MouseEvent, translated: Point)
        fun onHoverFinished()
    }
}
