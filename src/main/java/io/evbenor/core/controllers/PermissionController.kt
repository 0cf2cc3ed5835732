/*
 * Turns audio and video flags into a list of permissions and hands that list to the platform
 * permission utilities. It forwards at most one granted or denied result to the caller for each
 * askPermissions call. The isPermissionGranted method delegates the check for a single type. The
 * permissions property exposes a copy of the latest requested list.
 */
package io.evbenor.core.controllers

internal class PermissionController(controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IPermissionController {


    override fun init() {
        super.init()
    }

    override fun isPermissionGranted(permissionType: PermissionType): Boolean {
        return controllerContainer.platformUtilsProvider.permissionUtils.isPermissionGranted(
            Permission(
                permissionType,
                false
            )
        )
    }

    override val permissions: List<Permission>
        get() = _permissions.toList()

    private val _permissions = ArrayList<Permission>()

    // Ensures only the first granted/denied callback reaches the caller
    private var isNotified: Boolean = false

    override fun askPermissions(
        audioEnabled: Boolean,
        videoEnabled: Boolean,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        // Resetting the flag here lets each new request deliver one result again.
        isNotified = false
        val permissionsToAsk = ArrayList<PermissionType>()
        // The camera is added before the microphone. With both flags false, an empty list is still
        // passed to the platform.
        if (videoEnabled) {
            println("DyteMobileClient | PermissionController askPermissions adding camera")
            permissionsToAsk.add(PermissionType.CAMERA)
        }
        if (audioEnabled) {
            println("DyteMobileClient | PermissionController askPermissions adding microphone")
            permissionsToAsk.add(PermissionType.MICROPHONE)
        }
        // The previous request's entries are dropped, so permissions reflects only the latest
        // call. The list object itself, not a copy, is passed on to the platform.
        _permissions.clear()
        permissionsToAsk.forEach {
            _permissions.add(Permission(it, false))
        }
        println("DyteMobileClient | PermissionController askPermissions asking for $_permissions")
        controllerContainer.platformUtilsProvider.permissionUtils.askPermissions(_permissions,
            onPermissionGranted = {
                println("DyteMobileClient | PermissionController askPermissions granted")
                if (!isNotified) {
                    onPermissionGranted()
                    // The flag is set after the callback runs, so any later granted or denied
                    // callback for this request is ignored.
                    isNotified = true
                }
            }, onPermissionDenied = {
                println("DyteMobileClient | PermissionController askPermissions denied")
                if (!isNotified) {
                    onPermissionDenied()
                    isNotified = true
                }
            })
    }
}
