/*
 * Represents one chat message as an immutable proto3 value and converts it to and from the
 * protobuf wire format through the Wire library. Ten known fields carry proto3 defaults, and any
 * tag the decoder does not recognise is kept as raw bytes in unknownFields so that it is written
 * back out on re-encoding. All conversion goes through the companion ADAPTER: encodedSize and both
 * encode methods skip scalar fields that equal their default, and decode rebuilds a message from
 * tags in any order. equals, hashCode, toString, copy and the adapter each list the same fields,
 * so adding or changing a field means updating all of them together.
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
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Constructor parameters map to proto tags 1 to 8, 10 and 11; no tag 9 is declared, so a tag-9
 * field read from the wire lands in unknownFields and is preserved rather than dropped.
 */
class ChatMessage(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "chatId",
  )
  val chat_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "peerId",
  )
  val peer_id: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "userId",
  )
  val user_id: String = "",
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "displayName",
  )
  val display_name: String = "",
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val pinned: Boolean = false,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "isEdited",
  )
  val is_edited: Boolean = false,
  @field:WireField(
    tag = 7,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "payloadType",
  )
  val payload_type: Int = 0,
  @field:WireField(
    tag = 8,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
  )
  val payload: String = "",
  target_user_ids: List<String> = emptyList(),
  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "createdAt",
  )
  val created_at: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ChatMessage, Nothing>(ADAPTER, unknownFields) {
  // target_user_ids is a plain constructor argument, not a val, so that this property can store
  // the list returned by Wire's immutableCopyOf instead of the caller's own list instance.
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.REPEATED,
    jsonName = "targetUserIds",
  )
  val target_user_ids: List<String> = immutableCopyOf("target_user_ids", target_user_ids)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  // Always throws AssertionError and is hidden from Kotlin callers; build modified messages with
  // copy instead.
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  // unknownFields take part in equality, so two messages with identical known fields but different
  // preserved unknown bytes are not equal.
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ChatMessage) return false
    if (unknownFields != other.unknownFields) return false
    if (chat_id != other.chat_id) return false
    if (peer_id != other.peer_id) return false
    if (user_id != other.user_id) return false
    if (display_name != other.display_name) return false
    if (pinned != other.pinned) return false
    if (is_edited != other.is_edited) return false
    if (payload_type != other.payload_type) return false
    if (payload != other.payload) return false
    if (target_user_ids != other.target_user_ids) return false
    if (created_at != other.created_at) return false
    return true
  }

  // The result is cached in the inherited hashCode field, where 0 means not yet computed; a
  // message whose hash truly works out to 0 is recomputed on every call. Each step multiplies by
  // 37 and adds the next field's hash with silent Int overflow, e.g. after chat_id the value is
  // unknownFields.hashCode() * 37 + chat_id.hashCode().
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + chat_id.hashCode()
      result = result * 37 + peer_id.hashCode()
      result = result * 37 + user_id.hashCode()
      result = result * 37 + display_name.hashCode()
      result = result * 37 + pinned.hashCode()
      result = result * 37 + is_edited.hashCode()
      result = result * 37 + payload_type.hashCode()
      result = result * 37 + payload.hashCode()
      result = result * 37 + target_user_ids.hashCode()
      result = result * 37 + created_at.hashCode()
      hashCode = result
    }
    return result
  }

  // String fields pass through sanitize. Every scalar field is printed even when it holds its
  // default, target_user_ids is left out when empty, and unknownFields are never shown.
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "chat_id=${sanitize(chat_id)}"
    result += "peer_id=${sanitize(peer_id)}"
    result += "user_id=${sanitize(user_id)}"
    result += "display_name=${sanitize(display_name)}"
    result += "pinned=$pinned"
    result += "is_edited=$is_edited"
    result += "payload_type=$payload_type"
    result += "payload=${sanitize(payload)}"
    if (target_user_ids.isNotEmpty()) result += "target_user_ids=${sanitize(target_user_ids)}"
    result += "created_at=$created_at"
    return result.joinToString(prefix = "ChatMessage{", separator = ", ", postfix = "}")
  }

  // Each parameter defaults to the current value, so copy(pinned = true) changes only pinned; the
  // result goes back through the constructor, so target_user_ids is passed through immutableCopyOf
  // again.
  fun copy(
    chat_id: String = this.chat_id,
    peer_id: String = this.peer_id,
    user_id: String = this.user_id,
    display_name: String = this.display_name,
    pinned: Boolean = this.pinned,
    is_edited: Boolean = this.is_edited,
    payload_type: Int = this.payload_type,
    payload: String = this.payload,
    target_user_ids: List<String> = this.target_user_ids,
    created_at: Long = this.created_at,
    unknownFields: ByteString = this.unknownFields,
  ): ChatMessage = ChatMessage(chat_id, peer_id, user_id, display_name, pinned, is_edited, payload_type, payload,
      target_user_ids, created_at, unknownFields)

  companion object {
    // Length-delimited encoding lets the message be embedded in other messages; the type URL,
    // proto3 syntax and source path identify it to Wire.
    @JvmField
    public val ADAPTER: ProtoAdapter<ChatMessage> = object : ProtoAdapter<ChatMessage>(
      FieldEncoding.LENGTH_DELIMITED, 
      ChatMessage::class, 
      "type.googleapis.com/socket.chat.ChatMessage", 
      Syntax.PROTO_3, 
      null, 
      "socket/chat.proto"
    ) {
      // The skip conditions must match encode exactly, or a length prefix computed from this size
      // would disagree with the bytes written. For example, chat_id = "ab" with every other field
      // at its default gives 1 key byte + 1 length byte + 2 data bytes = 4.
      override fun encodedSize(value: ChatMessage): Int {
        var size = value.unknownFields.size
        if (value.chat_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.chat_id)
        if (value.peer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.peer_id)
        if (value.user_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.user_id)
        if (value.display_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.display_name)
        if (value.pinned != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(5, value.pinned)
        if (value.is_edited != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.is_edited)
        if (value.payload_type != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(7, value.payload_type)
        if (value.payload != "") size += ProtoAdapter.STRING.encodedSizeWithTag(8, value.payload)
        // The repeated field is added unconditionally; each element is sized with its own tag, so
        // an empty list adds nothing.
        size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(10, value.target_user_ids)
        if (value.created_at != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(11, value.created_at)
        return size
      }

      // Writes fields in ascending tag order and appends the preserved unknown bytes last.
      override fun encode(writer: ProtoWriter, value: ChatMessage) {
        if (value.chat_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.chat_id)
        if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.peer_id)
        if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.user_id)
        if (value.display_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.display_name)
        if (value.pinned != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.pinned)
        if (value.is_edited != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_edited)
        if (value.payload_type != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.payload_type)
        if (value.payload != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.payload)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 10, value.target_user_ids)
        if (value.created_at != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 11, value.created_at)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end backwards, so fields are written in
      // descending order, starting with unknownFields; the finished bytes come out in the same
      // order as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: ChatMessage) {
        writer.writeBytes(value.unknownFields)
        if (value.created_at != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 11, value.created_at)
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 10, value.target_user_ids)
        if (value.payload != "") ProtoAdapter.STRING.encodeWithTag(writer, 8, value.payload)
        if (value.payload_type != 0) ProtoAdapter.INT32.encodeWithTag(writer, 7, value.payload_type)
        if (value.is_edited != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.is_edited)
        if (value.pinned != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.pinned)
        if (value.display_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.display_name)
        if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.user_id)
        if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.peer_id)
        if (value.chat_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.chat_id)
      }

      // Locals start at proto3 defaults, so any tag absent from the input keeps its default. If a
      // scalar tag appears more than once, the last value wins, while each tag-10 occurrence is
      // appended in arrival order.
      override fun decode(reader: ProtoReader): ChatMessage {
        var chat_id: String = ""
        var peer_id: String = ""
        var user_id: String = ""
        var display_name: String = ""
        var pinned: Boolean = false
        var is_edited: Boolean = false
        var payload_type: Int = 0
        var payload: String = ""
        val target_user_ids = mutableListOf<String>()
        var created_at: Long = 0L
        // forEachTag returns the bytes collected by readUnknownField for every unmatched tag, and
        // these become the new message's unknownFields.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> chat_id = ProtoAdapter.STRING.decode(reader)
            2 -> peer_id = ProtoAdapter.STRING.decode(reader)
            3 -> user_id = ProtoAdapter.STRING.decode(reader)
            4 -> display_name = ProtoAdapter.STRING.decode(reader)
            5 -> pinned = ProtoAdapter.BOOL.decode(reader)
            6 -> is_edited = ProtoAdapter.BOOL.decode(reader)
            7 -> payload_type = ProtoAdapter.INT32.decode(reader)
            8 -> payload = ProtoAdapter.STRING.decode(reader)
            10 -> target_user_ids.add(ProtoAdapter.STRING.decode(reader))
            11 -> created_at = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // The mutable list is handed to the constructor, which stores it through immutableCopyOf,
        // so the returned message exposes the copied list.
        return ChatMessage(
          chat_id = chat_id,
          peer_id = peer_id,
          user_id = user_id,
          display_name = display_name,
          pinned = pinned,
          is_edited = is_edited,
          payload_type = payload_type,
          payload = payload,
          target_user_ids = target_user_ids,
          created_at = created_at,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknownFields; no field here is marked as redacted, so all known
      // values, including payload and the user ids, stay in the result.
      override fun redact(value: ChatMessage): ChatMessage = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    // Fixed Java serialization version for ChatMessage.
    private const val serialVersionUID: Long = 0L
  }
}
