/*
 * Holds a room record made of two strings and an optional creation time, and converts it to and
 * from the protocol buffer binary format through the ADAPTER in its companion object, which is
 * passed to the Message base class. The strings are written only when they are not empty, while
 * created_at is written whenever it is non-null. Unknown bytes kept from decoding are written back
 * on encode and also count in equality and the cached hash. Because every property is read-only,
 * changes go through copy.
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
import java.time.Instant
import okio.ByteString
import kotlin.DeprecationLevel

/**
 * Strings default to empty and created_at defaults to null; an Instant at the epoch is still
 * non-null, so it is still encoded.
 */
class Room(
	@field:WireField(
		tag = 1,
		adapter = "com.squareup.wire.ProtoAdapter#STRING",
		label = WireField.Label.OMIT_IDENTITY,
		jsonName = "roomId",
	)
	val room_id: String = "",
	@field:WireField(
		tag = 2,
		adapter = "com.squareup.wire.ProtoAdapter#STRING",
		label = WireField.Label.OMIT_IDENTITY,
	)
	val title: String = "",
	@field:WireField(
		tag = 3,
		adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
		label = WireField.Label.OMIT_IDENTITY,
		jsonName = "createdAt",
	)
	val created_at: Instant? = null,
	unknownFields: ByteString = ByteString.EMPTY,
) : Message<Room, Nothing>(ADAPTER, unknownFields) {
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
		if (other !is Room) return false
		// Rooms whose fields match but whose preserved unknown bytes differ are not equal.
		if (unknownFields != other.unknownFields) return false
		if (room_id != other.room_id) return false
		if (title != other.title) return false
		if (created_at != other.created_at) return false
		return true
	}

	override fun hashCode(): Int {
		var result = hashCode
		if (result == 0) {
			result = unknownFields.hashCode()
			result = result * 37 + room_id.hashCode()
			result = result * 37 + title.hashCode()
			// A null created_at adds 0, so a room with no time still gets a defined hash. A
			// computed result of zero is never treated as cached and is recomputed on each call.
			result = result * 37 + (created_at?.hashCode() ?: 0)
			hashCode = result
		}
		return result
	}

	override fun toString(): String {
		val result = mutableListOf<String>()
		result += """room_id=${sanitize(room_id)}"""
		result += """title=${sanitize(title)}"""
		// A null created_at is left out of the text entirely, while empty strings still appear.
		if (created_at != null) result += """created_at=$created_at"""
		return result.joinToString(prefix = "Room{", separator = ", ", postfix = "}")
	}

	fun copy(
		room_id: String = this.room_id,
		title: String = this.title,
		created_at: Instant? = this.created_at,
		unknownFields: ByteString = this.unknownFields,
	): Room = Room(room_id, title, created_at, unknownFields)

	companion object {
		@JvmField
		val ADAPTER: ProtoAdapter<Room> = object : ProtoAdapter<Room>(
			FieldEncoding.LENGTH_DELIMITED,
			Room::class,
			"type.googleapis.com/socket.room.Room",
			Syntax.PROTO_3,
			null,
			"socket/room.proto"
		) {
			override fun encodedSize(value: Room): Int {
				var size = value.unknownFields.size
				if (value.room_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.room_id)
				if (value.title != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.title)
				// created_at is counted whenever it is non-null; this check must match the one in
				// encode, or the size will differ from the bytes written.
				if (value.created_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(3, value.created_at)
				return size
			}

			override fun encode(writer: ProtoWriter, value: Room) {
				if (value.room_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.room_id)
				if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.title)
				if (value.created_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3, value.created_at)
				// Unknown bytes go last, after the known fields in tag order 1, 2, 3.
				writer.writeBytes(value.unknownFields)
			}

			override fun encode(writer: ReverseProtoWriter, value: Room) {
				// This writer fills its output back to front, so the steps run in reverse to give
				// the same byte order as the forward encode.
				writer.writeBytes(value.unknownFields)
				if (value.created_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3, value.created_at)
				if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.title)
				if (value.room_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.room_id)
			}

			override fun decode(reader: ProtoReader): Room {
				var room_id = ""
				var title = ""
				var created_at: Instant? = null
				// Each tag read overwrites the earlier value, so the last one wins. If tag 3 never
				// appears, created_at stays null rather than being set to some default time.
				val unknownFields = reader.forEachTag { tag ->
					when (tag) {
						1 -> room_id = ProtoAdapter.STRING.decode(reader)
						2 -> title = ProtoAdapter.STRING.decode(reader)
						3 -> created_at = ProtoAdapter.INSTANT.decode(reader)
						else -> reader.readUnknownField(tag)
					}
				}
				return Room(
					room_id = room_id,
					title = title,
					created_at = created_at,
					unknownFields = unknownFields
				)
			}

			// created_at goes through the Instant adapter's own redact and stays null if it was
			// null; unknown fields are cleared, and both strings are kept.
			override fun redact(value: Room): Room = value.copy(
				created_at = value.created_at?.let(ProtoAdapter.INSTANT::redact),
				unknownFields = ByteString.EMPTY
			)
		}

		// Fixed version number for Java serialization of this message type.
		private const val serialVersionUID: Long = 0L
	}
}
