package com.bitmovin.player.core.tweaks

import com.bitmovin.player.api.DeviceDescription
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * The caller's serializer for [DeviceDescription], which the library leaves to the format's
 * serializers module: each device is written as a string of its name.
 */
object DeviceDescriptionSerializer : KSerializer<DeviceDescription> {
    /**
     * Declared as a string primitive so each device is written as a bare JSON string, such as "a",
     * not an object.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.bitmovin.player.api.DeviceDescription", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DeviceDescription) = encoder.encodeString(value.name)

    override fun deserialize(decoder: Decoder) = DeviceDescription(decoder.decodeString())
}

/** JSON whose serializers module registers [DeviceDescriptionSerializer] for contextual lookup. */
val tweaksJson = Json {
    // Without this registration, looking up a contextual DeviceDescription serializer fails with a
    // SerializationException.
    serializersModule = SerializersModule { contextual(DeviceDescription::class, DeviceDescriptionSerializer) }
}

/**
 * Example: decodes the JSON file named by the first argument into a TweaksConfig, prints it, then
 * prints it encoded back, values at their default left out.
 */
fun main(args: Array<String>) {
    // Throws ArrayIndexOutOfBoundsException when no argument is given.
    val config = tweaksJson.decodeFromString(TweaksConfigSerializer, File(args[0]).readText())
    println(config)
    println(tweaksJson.encodeToString(TweaksConfigSerializer, config))
}
