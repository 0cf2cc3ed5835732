package io.evbenor.core.platform

import io.evbenor.core.controllers.Permission

/**
 * Runtime permission checks and requests.
 */
interface IDytePermissionUtils {
    fun isPermissionGranted(permission: Permission): Boolean

    /**
     * Exactly one of the two callbacks is expected once the request is answered.
     */
    fun askPermissions(
        permissions: List<Permission>,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    )
}
