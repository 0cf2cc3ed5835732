/*
 * Defines the frame that carries every socket service message, together with the Wire adapter that
 * turns it into protobuf bytes and back. All four adapter methods (encodedSize, both encodes and
 * decode) use the same tags: 1 event, 2 id, 3 payload, 4 error. event and id are proto3 scalars
 * that are left out when they hold 0 or "", while payload and error are written whenever they are
 * non-null. Tags the adapter does not know survive a decode in unknownFields and are written back
 * on encode, so equals, hashCode and copy take them into account as well.
 */
package message.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString

/**
 * One frame of the socket service. A request carries a fresh [id]; its reply carries the same [id]
 * and either a [payload] or an [error]. A frame pushed by the server is not a reply to any pending
 * request.
 */
class SocketMessage(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
  )
  val event: Int = 0,
  @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
  )
  val id: String = "",
  /**
   * Null means absent, which is distinguishable from an empty payload.
   */
  @field:WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#BYTES",
  )
  val payload: ByteString? = null,
  /**
   * Set only on a reply whose request failed.
   */
  @field:WireField(
      tag = 4,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
  )
  val error: String? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SocketMessage, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, so a changed frame has to be built with copy instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; " +
      "see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * unknownFields is compared too, so two frames with equal event, id, payload and error but
   * different unknown bytes are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SocketMessage) return false
    if (unknownFields != other.unknownFields) return false
    if (event != other.event) return false
    if (id != other.id) return false
    if (payload != other.payload) return false
    if (error != other.error) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited field, and 0 stands for not computed yet, so a frame
    // whose hash really comes out as 0 is recomputed on every call; a null payload or error adds 0
    // before the next multiplication by 37.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + event.hashCode()
      result = result * 37 + id.hashCode()
      result = result * 37 + (payload?.hashCode() ?: 0)
      result = result * 37 + (error?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    // event and id always appear, even at their defaults, while payload and error appear only when
    // non-null; id and error go through sanitize so that separators in them do not break the
    // listing, e.g. event 1 with id "abc" gives SocketMessage{event=1, id=abc}.
    val result = mutableListOf<String>()
    result += """event=$event"""
    result += """id=${sanitize(id)}"""
    if (payload != null) result += """payload=$payload"""
    if (error != null) result += """error=${sanitize(error)}"""
    return result.joinToString(prefix = "SocketMessage{", separator = ", ", postfix = "}")
  }

  /**
   * unknownFields is kept unless it is passed explicitly, which is how redact drops it.
   */
  fun copy(
    event: Int = this.event,
    id: String = this.id,
    payload: ByteString? = this.payload,
    error: String? = this.error,
    unknownFields: ByteString = this.unknownFields,
  ): SocketMessage = SocketMessage(event, id, payload, error, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SocketMessage> = object : ProtoAdapter<SocketMessage>(
      FieldEncoding.LENGTH_DELIMITED, 
      SocketMessage::class, 
      "type.googleapis.com/message.v1.SocketMessage", 
      Syntax.PROTO_3, 
      null, 
      "message/v1/message.proto"
    ) {
      // Has to give exactly the byte count that encode writes. For example, event 1 and id "ab"
      // with no payload, error or unknown fields: tag 1 takes a key byte plus a one-byte varint
      // (2), tag 2 takes a key byte, a length byte and 2 bytes of text (4), so the total is 6.
      override fun encodedSize(`value`: SocketMessage): Int {
        var size = value.unknownFields.size
        if (value.event != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.event)
        if (value.id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.id)
        // encodedSizeWithTag counts nothing for null, as encodeWithTag writes nothing for it.
        size += ProtoAdapter.BYTES.encodedSizeWithTag(3, value.payload)
        size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.error)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: SocketMessage) {
        // An event of 0 or an empty id is not written at all, so after a round trip a default
        // value cannot be told apart from one that was never set.
        if (value.event != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.event)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.id)
        ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.payload)
        ProtoAdapter.STRING.encodeWithTag(writer, 4, value.error)
        // Unknown fields are written after the known ones, whatever their tags.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so fields go in reverse tag order to give the same bytes as
      // the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: SocketMessage) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.STRING.encodeWithTag(writer, 4, value.error)
        ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.payload)
        if (value.id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.id)
        if (value.event != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.event)
      }

      override fun decode(reader: ProtoReader): SocketMessage {
        // These defaults are what an absent tag decodes to: 0, "", null and null.
        var event: Int = 0
        var id: String = ""
        var payload: ByteString? = null
        var error: String? = null
        // forEachTag returns the bytes of every tag passed to readUnknownField, and those bytes
        // become the unknownFields of the result.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag replaces the earlier value.
            1 -> event = ProtoAdapter.INT32.decode(reader)
            2 -> id = ProtoAdapter.STRING.decode(reader)
            3 -> payload = ProtoAdapter.BYTES.decode(reader)
            4 -> error = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SocketMessage(
          event = event,
          id = id,
          payload = payload,
          error = error,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so only the unknown fields are dropped.
      override fun redact(`value`: SocketMessage): SocketMessage = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
