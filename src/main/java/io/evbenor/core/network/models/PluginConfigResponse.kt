package io.evbenor.core.network.models

/**
 * Configuration a plugin publishes about itself. Only its type is used so far.
 */
class PluginConfigResponse
