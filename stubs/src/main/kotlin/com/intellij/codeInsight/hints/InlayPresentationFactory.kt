// Stand-in for the IDE's inlay presentations: the inlay's hover listener.
package com.intellij.codeInsight.hints

import java.awt.*
import java.awt.event.*

interface InlayPresentationFactory {
  interface HoverListener {
    fun onHover(event: MouseEvent, translated: Point)
    fun onHoverFinished()
  }
}
