/*
 * Pairs a permission kind with a mutable grant flag.
 */
package io.evbenor.core.controllers

data class Permission(val type: PermissionType, var isGranted: Boolean)
