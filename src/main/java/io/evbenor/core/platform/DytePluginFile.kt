package io.evbenor.core.platform

/**
 * A file handed to a plugin's page.
 */
class DytePluginFile(
    val name: String,
    val mimeType: String?,
    val content: ByteArray
)
