package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import kotlinx.serialization.Serializable

/**
 * Join-room request, filled in after creation with the device, the display name and the RTP
 * capabilities this device receives with.
 */
@Serializable
class JoinRoomPayloadRequestModel {
    var device: Device = Device(flag = false, name = "", version = "", sdkVersion = "")
    var displayName: String = ""
    var rtpCapabilities: RouterCapabilitiesModel = RouterCapabilitiesModel()
}
