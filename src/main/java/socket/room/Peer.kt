/*
 * Holds a peer record of three strings and converts it to and from the protocol buffer binary
 * format through the ADAPTER in its companion object, which is passed to the Message base class.
 * ADAPTER writes only the strings that are not empty, then appends any unknown bytes kept from
 * decoding, so decoding and then re-encoding keeps fields this class does not read. Equality and
 * the cached hash both include those unknown bytes. Because every property is read-only, changes
 * go through copy, which builds a new instance.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString
import kotlin.DeprecationLevel

/**
 * Each string defaults to empty, and an empty string is never written, so a peer built with no
 * arguments encodes to no bytes beyond its unknown fields.
 */
class Peer(
	@field:WireField(
		tag = 1,
		adapter = "com.squareup.wire.ProtoAdapter#STRING",
		label = WireField.Label.OMIT_IDENTITY,
		jsonName = "peerId",
	)
	val peer_id: String = "",
	@field:WireField(
		tag = 2,
		adapter = "com.squareup.wire.ProtoAdapter#STRING",
		label = WireField.Label.OMIT_IDENTITY,
		jsonName = "userId",
	)
	val user_id: String = "",
	@field:WireField(
		tag = 3,
		adapter = "com.squareup.wire.ProtoAdapter#STRING",
		label = WireField.Label.OMIT_IDENTITY,
		jsonName = "displayName",
	)
	val display_name: String = "",
	unknownFields: ByteString = ByteString.EMPTY,
) : Message<Peer, Nothing>(ADAPTER, unknownFields) {
	@Deprecated(
		message = "Shouldn't be used in Kotlin",
		level = DeprecationLevel.HIDDEN,
	)
	/**
	 * Always throws, so instances can only be changed through copy; the hidden deprecation keeps
	 * Kotlin callers from reaching this method.
	 */
	override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

	override fun equals(other: Any?): Boolean {
		if (other === this) return true
		if (other !is Peer) return false
		// Two peers with the same three strings but different preserved unknown bytes are not
		// equal.
		if (unknownFields != other.unknownFields) return false
		if (peer_id != other.peer_id) return false
		if (user_id != other.user_id) return false
		if (display_name != other.display_name) return false
		return true
	}

	override fun hashCode(): Int {
		// The base class caches the hash in a field where zero means not yet computed; a value
		// whose hash is really zero is recomputed on each call and gives the same result each
		// time.
		var result = hashCode
		if (result == 0) {
			result = unknownFields.hashCode()
			result = result * 37 + peer_id.hashCode()
			result = result * 37 + user_id.hashCode()
			result = result * 37 + display_name.hashCode()
			hashCode = result
		}
		return result
	}

	override fun toString(): String {
		val result = mutableListOf<String>()
		result += """peer_id=${sanitize(peer_id)}"""
		result += """user_id=${sanitize(user_id)}"""
		result += """display_name=${sanitize(display_name)}"""
		// Unknown fields are left out of the text, and each string goes through sanitize before it
		// is joined.
		return result.joinToString(prefix = "Peer{", separator = ", ", postfix = "}")
	}

	fun copy(
		peer_id: String = this.peer_id,
		user_id: String = this.user_id,
		display_name: String = this.display_name,
		unknownFields: ByteString = this.unknownFields,
	): Peer = Peer(peer_id, user_id, display_name, unknownFields)

	companion object {
		@JvmField
		val ADAPTER: ProtoAdapter<Peer> = object : ProtoAdapter<Peer>(
			FieldEncoding.LENGTH_DELIMITED,
			Peer::class,
			"type.googleapis.com/socket.room.Peer",
			Syntax.PROTO_3,
			null,
			"socket/room.proto"
		) {
			override fun encodedSize(value: Peer): Int {
				var size = value.unknownFields.size
				// Each non-empty string adds its tag, length prefix and bytes; these checks must
				// match the ones in encode, or the size will differ from the bytes actually
				// written.
				if (value.peer_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.peer_id)
				if (value.user_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.user_id)
				if (value.display_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.display_name)
				return size
			}

			override fun encode(writer: ProtoWriter, value: Peer) {
				if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.peer_id)
				if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.user_id)
				if (value.display_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.display_name)
				// Unknown bytes go last, after the known fields in tag order 1, 2, 3.
				writer.writeBytes(value.unknownFields)
			}

			override fun encode(writer: ReverseProtoWriter, value: Peer) {
				// This writer fills its output back to front, so the steps run in reverse: writing
				// unknown bytes first and peer_id last gives the same byte order as the forward
				// encode.
				writer.writeBytes(value.unknownFields)
				if (value.display_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.display_name)
				if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.user_id)
				if (value.peer_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.peer_id)
			}

			override fun decode(reader: ProtoReader): Peer {
				var peer_id = ""
				var user_id = ""
				var display_name = ""
				// forEachTag reads until the message ends and returns the bytes of tags that went
				// to readUnknownField; a repeated tag overwrites the earlier value, and a tag that
				// never appears leaves its empty default.
				val unknownFields = reader.forEachTag { tag ->
					when (tag) {
						1 -> peer_id = ProtoAdapter.STRING.decode(reader)
						2 -> user_id = ProtoAdapter.STRING.decode(reader)
						3 -> display_name = ProtoAdapter.STRING.decode(reader)
						else -> reader.readUnknownField(tag)
					}
				}
				return Peer(
					peer_id = peer_id,
					user_id = user_id,
					display_name = display_name,
					unknownFields = unknownFields
				)
			}

			// Only the unknown fields are cleared; the three strings are kept unchanged.
			override fun redact(value: Peer): Peer = value.copy(
				unknownFields = ByteString.EMPTY
			)
		}

		private const val serialVersionUID: Long = 0L
	}
}
