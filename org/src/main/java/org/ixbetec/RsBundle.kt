/*
 * The bundle loads on the first message call; params fill the {0}, {1} placeholders through
 * MessageFormat, and an unknown key throws MissingResourceException.
 */
package org.ixbetec

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The plug-in's user-visible texts, from `messages/RsBundle.properties`.
 */
object RsBundle {
    private const val BUNDLE = "messages.RsBundle"
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

    fun message(key: String, vararg params: Any): String =
        MessageFormat.format(bundle.getString(key), *params)
}
