package app.core

import java.io.Serializable
import java.util.Base64
import org.apache.commons.lang3.SerializationUtils

/**
 * How [ListCacheManager] turns a cached list into bytes and back: Java serialization.
 */
object ObjectSerializer {
    fun serialize(value: Serializable): ByteArray = SerializationUtils.serialize(value)

    fun deserialize(bytes: ByteArray): Any? = SerializationUtils.deserialize<Any?>(bytes)
}

/**
 * How [ListCacheManager] keeps those bytes in a preferences string: Base64.
 */
object ByteCodec {
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)
}

typealias SerializationException = org.apache.commons.lang3.SerializationException
