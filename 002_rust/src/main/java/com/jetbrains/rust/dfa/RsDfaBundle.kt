package com.jetbrains.rust.dfa

import java.text.MessageFormat
import java.util.ResourceBundle

/**
 * The data-flow inspection's texts, from `messages/RsDfaBundle.properties`.
 */
object RsDfaBundle {
    private const val BUNDLE = "messages.RsDfaBundle"
    private val bundle: ResourceBundle by lazy { ResourceBundle.getBundle(BUNDLE) }

    fun message(key: String, vararg params: Any): String =
        MessageFormat.format(bundle.getString(key), *params)
}
