package io.evbenor.core.platform

import io.evbenor.core.controllers.IControllerContainer

/**
 * Entry point to everything the host platform provides: media, video rendering, permissions,
 * web views and small OS helpers. The caller of Controller hands one in.
 */
interface IDytePlatformUtilsProvider {
    /**
     * Called once when the meeting starts initialising, before any util is used.
     */
    fun init(controllerContainer: IControllerContainer)

    val logger: IDyteLogger
    val sfuUtils: IDyteSFUUtils
    val mediaUtils: IDyteMediaUtils
    val videoUtils: IDyteVideoUtils
    val platformUtils: IDytePlatformUtils
    val permissionUtils: IDytePermissionUtils
    val peerConnectionUtils: IDytePeerConnectionUtils

    /**
     * Creates a new web view for a plugin; each call returns a fresh instance.
     */
    fun createWebView(): IDyteWebView
}
