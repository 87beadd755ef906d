package com.bitmovin.player.api

/**
 * A device, named by [name], that a tweak such as
 * [TweaksConfig.devicesThatRequireSurfaceWorkaround] applies to.
 */
data class DeviceDescription(val name: String)
