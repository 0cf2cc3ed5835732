package io.evbenor.core.controllers

import io.evbenor.core.ControllerScopeProvider

/**
 * Base of the feature controllers: each one reaches the others through [controllerContainer] and
 * runs its background work on its own serialScope.
 */
abstract class BaseController(val controllerContainer: IControllerContainer) : ControllerScopeProvider() {
    /**
     * Called once the container has built every controller. Does nothing by default.
     */
    open fun init() {}
}
