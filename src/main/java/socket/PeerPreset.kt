/*
 * Holds a peer's preset as a proto3 message with two string fields, name under tag 1 and view_type
 * under tag 2, and converts it to and from protobuf bytes through the companion ADAPTER. The
 * constructor passes ADAPTER and the unknown bytes to Message, so serialization runs through that
 * adapter. Decoding keeps tags it does not know in unknownFields, and both encode paths write
 * those bytes back, so they survive a decode and re-encode. equals, hashCode and toString cover
 * both fields; equals and hashCode also cover the unknown bytes, and hashCode stores its result in
 * the base class.
 */
package socket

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
 * The preset a peer joins with. An empty string is each field's default and is never put on the
 * wire.
 */
class PeerPreset(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
  )
  val name: String = "",
  @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      jsonName = "viewType",
  )
  val view_type: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<PeerPreset, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, so a changed preset has to be made with copy.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; " +
      "see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PeerPreset) return false
    // The unknown bytes take part in equality, so two presets with the same name and view_type but
    // different unknown fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (name != other.name) return false
    if (view_type != other.view_type) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // 0 marks the cache as empty, so a true hash of 0 is recomputed on every call.
    if (result == 0) {
      result = unknownFields.hashCode()
      // Mixes the three parts in a fixed order, unknownFields then name then view_type, with
      // multiplier 37 at each step.
      result = result * 37 + name.hashCode()
      result = result * 37 + view_type.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """name=${sanitize(name)}"""
    result += """view_type=${sanitize(view_type)}"""
    return result.joinToString(prefix = "PeerPreset{", separator = ", ", postfix = "}")
  }

  /**
   * Builds a new instance; each parameter left out keeps this object's current value.
   */
  fun copy(
    name: String = this.name,
    view_type: String = this.view_type,
    unknownFields: ByteString = this.unknownFields,
  ): PeerPreset = PeerPreset(name, view_type, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PeerPreset> = object : ProtoAdapter<PeerPreset>(
      FieldEncoding.LENGTH_DELIMITED, 
      PeerPreset::class, 
      "type.googleapis.com/socket.PeerPreset", 
      Syntax.PROTO_3, 
      null, 
      "socket/preset.proto"
    ) {
      override fun encodedSize(`value`: PeerPreset): Int {
        // Starts from the raw unknown bytes and adds only the non-empty fields. For example, name
        // "ab" adds 4 bytes: 1 key byte for tag 1, 1 length byte and 2 payload bytes.
        var size = value.unknownFields.size
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
        if (value.view_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.view_type)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PeerPreset) {
        // Forward order writes tag 1, then tag 2, then the unknown bytes, which the reverse encode
        // below must match.
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
        if (value.view_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.view_type)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer prepends, so fields go in reverse tag order to give the same bytes as
      // the forward encode.
      override fun encode(writer: ReverseProtoWriter, `value`: PeerPreset) {
        writer.writeBytes(value.unknownFields)
        if (value.view_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.view_type)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
      }

      override fun decode(reader: ProtoReader): PeerPreset {
        // Fields that are absent from the input keep "" as their value. If a tag occurs twice, the
        // later value overwrites the earlier one.
        var name: String = ""
        var view_type: String = ""
        // forEachTag returns the bytes collected by readUnknownField for every tag other than 1
        // and 2.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> name = ProtoAdapter.STRING.decode(reader)
            2 -> view_type = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PeerPreset(
          name = name,
          view_type = view_type,
          unknownFields = unknownFields
        )
      }

      // No field is marked redacted, so only the unknown fields are dropped.
      override fun redact(`value`: PeerPreset): PeerPreset = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
