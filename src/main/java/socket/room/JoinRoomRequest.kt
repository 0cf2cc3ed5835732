/*
 * Models a request to join a room, holding an optional peer, an optional preset and a room UUID
 * string, and its companion ADAPTER encodes and decodes it in proto3 wire format. Encoding skips
 * an absent peer and an empty room_uuid, so a decoded message cannot tell an empty string from a
 * missing one. Unknown tags read during decoding are kept as raw bytes and written back after the
 * known fields. Redaction descends into peer and preset through their own adapters and discards
 * unknown fields.
 */
package socket.room

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.sanitize
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString
import socket.PeerPreset

class JoinRoomRequest(
  peer: Peer? = null,
  preset: PeerPreset? = null,
  room_uuid: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<JoinRoomRequest, Nothing>(ADAPTER, unknownFields) {
  @WireField(
    tag = 1,
    adapter = "socket.room.Peer#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY
  )
  /**
   * Null when tag 1 is absent from the input. Nested messages are compared and hashed by value in
   * equals and hashCode.
   */
  val peer: Peer? = peer

  @WireField(
    tag = 2,
    adapter = "socket.PeerPreset#ADAPTER"
  )
  /**
   * Unlike peer and room_uuid, this field carries no OMIT_IDENTITY label, so the adapter below
   * hands it to PeerPreset.ADAPTER without an explicit null check of its own.
   */
  val preset: PeerPreset? = preset

  @WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "roomUuid"
  )
  /**
   * Defaults to the empty string, the proto3 identity value, which the encoders below never write
   * to the wire.
   */
  val room_uuid: String = room_uuid

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN
  )
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is JoinRoomRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (peer != other.peer) return false
    if (preset != other.preset) return false
    if (room_uuid != other.room_uuid) return false
    return true
  }

  override fun hashCode(): Int {
    // Reuses the hash cached by the base class, with 0 marking it as unset. Each null field
    // contributes 0 before the next multiply by 37.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (peer?.hashCode() ?: 0)
      result = result * 37 + (preset?.hashCode() ?: 0)
      result = result * 37 + room_uuid.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (peer != null) result += """peer=$peer"""
    if (preset != null) result += """preset=$preset"""
    // Printed even when empty, unlike peer and preset, which are skipped when null.
    result += """room_uuid=${sanitize(room_uuid)}"""
    return result.joinToString(prefix = "JoinRoomRequest{", separator = ", ", postfix = "}")
  }

  fun copy(
    peer: Peer? = this.peer,
    preset: PeerPreset? = this.preset,
    room_uuid: String = this.room_uuid,
    unknownFields: ByteString = this.unknownFields
  ): JoinRoomRequest = JoinRoomRequest(peer, preset, room_uuid, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<JoinRoomRequest> = object : ProtoAdapter<JoinRoomRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      JoinRoomRequest::class, 
      "type.googleapis.com/socket.room.JoinRoomRequest", 
      Syntax.PROTO_3, 
      null, 
      "socket/room.proto"
    ) {
      override fun encodedSize(value: JoinRoomRequest): Int {
        var size = value.unknownFields.size
        if (value.peer != null) size += Peer.ADAPTER.encodedSizeWithTag(1, value.peer)
        size += PeerPreset.ADAPTER.encodedSizeWithTag(2, value.preset)
        // A non-empty room_uuid costs a tag byte, a length varint and its UTF-8 bytes, so "abc"
        // adds 1 + 1 + 3 = 5 bytes.
        if (value.room_uuid != "") size += STRING.encodedSizeWithTag(3, value.room_uuid)
        return size
      }

      override fun encode(writer: ProtoWriter, value: JoinRoomRequest) {
        if (value.peer != null) Peer.ADAPTER.encodeWithTag(writer, 1, value.peer)
        PeerPreset.ADAPTER.encodeWithTag(writer, 2, value.preset)
        if (value.room_uuid != "") STRING.encodeWithTag(writer, 3, value.room_uuid)
        writer.writeBytes(value.unknownFields)
      }

      // Fields go in reverse tag order with unknown fields first because the reverse writer
      // prepends. The resulting bytes match the forward encoder: tag 1, then 2, then 3, then
      // unknown fields.
      override fun encode(writer: ReverseProtoWriter, value: JoinRoomRequest) {
        writer.writeBytes(value.unknownFields)
        if (value.room_uuid != "") STRING.encodeWithTag(writer, 3, value.room_uuid)
        PeerPreset.ADAPTER.encodeWithTag(writer, 2, value.preset)
        if (value.peer != null) Peer.ADAPTER.encodeWithTag(writer, 1, value.peer)
      }

      override fun decode(reader: ProtoReader): JoinRoomRequest {
        var peer: Peer? = null
        var preset: PeerPreset? = null
        var room_uuid: String = ""
        // If a tag appears more than once in the input, each later value here replaces the earlier
        // one, including for the nested peer and preset messages.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> peer = Peer.ADAPTER.decode(reader)
            2 -> preset = PeerPreset.ADAPTER.decode(reader)
            3 -> room_uuid = STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return JoinRoomRequest(
          peer = peer,
          preset = preset,
          room_uuid = room_uuid,
          unknownFields = unknownFields
        )
      }

      // Nested messages are redacted through their own adapters while null stays null, and
      // room_uuid is kept unchanged.
      override fun redact(value: JoinRoomRequest): JoinRoomRequest = value.copy(
        peer = value.peer?.let(Peer.ADAPTER::redact),
        preset = value.preset?.let(PeerPreset.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
