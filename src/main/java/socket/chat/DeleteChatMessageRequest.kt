/*
 * Holds one chat identifier as a proto3 message and converts it to and from protocol buffer bytes
 * through the companion ADAPTER. The Message base class receives that adapter together with the
 * unknown-field bytes, so encoding, decoding and redaction all go through it. Equality, hashing
 * and copy cover both chat_id and any unrecognised fields kept from decoding.
 */
package socket.chat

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
 * chat_id defaults to the empty string, which proto3 treats as absent, so an empty id and a
 * missing id look the same after decoding.
 */
class DeleteChatMessageRequest(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "chatId",
  )
  val chat_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<DeleteChatMessageRequest, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Hidden from Kotlin callers and always throws AssertionError, so instances are built with the
   * constructor or copy.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; " +
      "see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DeleteChatMessageRequest) return false
    // Unknown fields count toward equality, so two requests with the same chat_id but different
    // kept extra bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (chat_id != other.chat_id) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Zero means the hash is not cached yet, so a message whose hash really is zero is recomputed
    // on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + chat_id.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """chat_id=${sanitize(chat_id)}"""
    return result.joinToString(prefix = "DeleteChatMessageRequest{", separator = ", ", postfix =
        "}")
  }

  fun copy(chat_id: String = this.chat_id, unknownFields: ByteString = this.unknownFields):
      DeleteChatMessageRequest = DeleteChatMessageRequest(chat_id, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DeleteChatMessageRequest> = object :
        ProtoAdapter<DeleteChatMessageRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      DeleteChatMessageRequest::class, 
      "type.googleapis.com/socket.chat.DeleteChatMessageRequest", 
      Syntax.PROTO_3, 
      null, 
      "socket/chat.proto"
    ) {
      override fun encodedSize(`value`: DeleteChatMessageRequest): Int {
        var size = value.unknownFields.size
        // An empty chat_id adds nothing. For "abc" the size is one key byte, one length byte and
        // three data bytes, 5 in all, plus the unknown bytes.
        if (value.chat_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.chat_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: DeleteChatMessageRequest) {
        if (value.chat_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.chat_id)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: DeleteChatMessageRequest) {
        // The reverse writer fills from the end, so writing unknown fields first puts them after
        // field 1, the same byte order as the forward encoder.
        writer.writeBytes(value.unknownFields)
        if (value.chat_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.chat_id)
      }

      override fun decode(reader: ProtoReader): DeleteChatMessageRequest {
        var chat_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 repeats, the last value wins; every other tag is collected into the
            // returned unknownFields bytes.
            1 -> chat_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return DeleteChatMessageRequest(
          chat_id = chat_id,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are cleared; chat_id passes through unchanged.
      override fun redact(`value`: DeleteChatMessageRequest): DeleteChatMessageRequest =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
