/*
 * Carries one chat identifier as a proto3 message, with the companion ADAPTER doing all conversion
 * between the object and protocol buffer bytes. The base Message class is handed the adapter and
 * the unrecognised-field bytes, which survive decoding and are written back on encoding. Equality,
 * hashing and copy all take chat_id and those extra bytes into account.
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
 * The empty default is never written to the wire, so a response with no id and one with an empty
 * id decode identically.
 */
class DeleteChatMessageResponse(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "chatId",
  )
  val chat_id: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<DeleteChatMessageResponse, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Kotlin callers cannot see this method; calling it in any other way throws AssertionError.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; " +
      "see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DeleteChatMessageResponse) return false
    // Preserved extra bytes are compared too, so the same chat_id with different unknown fields is
    // unequal.
    if (unknownFields != other.unknownFields) return false
    if (chat_id != other.chat_id) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // The result is stored in the base class, and zero marks it as uncomputed, so a true hash of
    // zero is never cached.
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
    return result.joinToString(prefix = "DeleteChatMessageResponse{", separator = ", ", postfix =
        "}")
  }

  fun copy(chat_id: String = this.chat_id, unknownFields: ByteString = this.unknownFields):
      DeleteChatMessageResponse = DeleteChatMessageResponse(chat_id, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DeleteChatMessageResponse> = object :
        ProtoAdapter<DeleteChatMessageResponse>(
      FieldEncoding.LENGTH_DELIMITED, 
      DeleteChatMessageResponse::class, 
      "type.googleapis.com/socket.chat.DeleteChatMessageResponse", 
      Syntax.PROTO_3, 
      null, 
      "socket/chat.proto"
    ) {
      override fun encodedSize(`value`: DeleteChatMessageResponse): Int {
        var size = value.unknownFields.size
        // The field is skipped when empty. For a 10-character ASCII id it costs 1 key byte, 1
        // length byte and 10 data bytes, 12 in all.
        if (value.chat_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.chat_id)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: DeleteChatMessageResponse) {
        if (value.chat_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.chat_id)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: DeleteChatMessageResponse) {
        // Output is built back to front, so the unknown bytes written here end up after field 1.
        writer.writeBytes(value.unknownFields)
        if (value.chat_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.chat_id)
      }

      override fun decode(reader: ProtoReader): DeleteChatMessageResponse {
        var chat_id: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A later tag 1 overwrites an earlier one; unrecognised tags are kept, not dropped.
            1 -> chat_id = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return DeleteChatMessageResponse(
          chat_id = chat_id,
          unknownFields = unknownFields
        )
      }

      // chat_id is kept as is; only the unknown-field bytes are emptied.
      override fun redact(`value`: DeleteChatMessageResponse): DeleteChatMessageResponse =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
