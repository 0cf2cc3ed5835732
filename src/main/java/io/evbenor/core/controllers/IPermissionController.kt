/*
 * Reports which permissions are granted, and requests audio and/or video permissions, answering
 * through one of two callbacks.
 */
package io.evbenor.core.controllers

interface IPermissionController {
    val permissions: List<Permission>
    fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    )

    fun isPermissionGranted(permissionType: PermissionType): Boolean
}
