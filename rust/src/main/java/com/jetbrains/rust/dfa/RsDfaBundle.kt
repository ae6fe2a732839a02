/*
 * Looks up a key in the messages.RsDfaBundle resource bundle and fills its placeholders with
 * params through MessageFormat.
 */
package com.jetbrains.rust.dfa

import java.text.MessageFormat
import java.util.ResourceBundle

/** The data-flow inspection's texts, from `messages/RsDfaBundle.properties`. */
object RsDfaBundle {
    fun message(key: String, vararg params: Any): String = MessageFormat.format(ResourceBundle.getBundle("messages.RsDfaBundle").getString(key), *params)
}
