package com.jetbrains.rust.rover.only

import java.nio.file.Path

/**
 * Changing this key would show the balloon again where it was already shown.
 */
internal const val DB_PLUGIN_PROMOTER_ONCE_KEY: String = "com.jetbrains.rust.rover.only.RRDatabasePluginPromoter"

internal fun Path.dataSources(): Path = resolve("dataSources.xml")
