/*
 * Tests TweaksConfigSerializer through the JSON format from TweaksConfigExample and through a
 * hand-made sequential decoder. Together they check that absent elements take their TweaksConfig
 * defaults, that defaults are written only with encodeDefaults, that non-default values round
 * trip, and that devices need the contextual DeviceDescriptionSerializer.
 */
package com.bitmovin.player.core.tweaks

import com.bitmovin.player.api.DeviceDescription
import com.bitmovin.player.api.TweaksConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class TweaksConfigSerializerTest {

    /**
     * Its two names, "a" and "b", are also the strings the JSON text and the sequential values
     * list use.
     */
    private val devices = listOf(DeviceDescription("a"), DeviceDescription("b"))

    // Every element differs from its default.
    private val changed = TweaksConfig(
        timeChangedInterval = 0.5,
        bandwidthEstimateWeightLimit = 10,
        languagePropertyNormalization = false,
        localDynamicDashWindowUpdateInterval = 1.5,
        useFiletypeExtractorFallbackForHls = true,
        useDrmSessionForClearPeriods = true,
        useDrmSessionForClearSources = true,
        shouldApplyTtmlRegionWorkaround = false,
        devicesThatRequireSurfaceWorkaround = devices,
        enableImageMediaPlaylistThumbnailParsingForLive = true,
        enableExoPlayerDebugLogging = true,
        discardAdsWhileCasting = true,
        preferSoftwareDecodingForAds = true,
        preferSoftwareDecoding = true,
        allowChunklessPreparationForHls = true,
        enableFrameAboutToBeRenderedEvent = true,
        minForwardBufferLevelForQualityIncrease = 3.0,
        enableMainContentDecodingDuringAds = false,
        enableMainContentVideoCodecInitializationFallback = false,
        enableMainContentAudioCodecInitializationFallback = false,
        enableAdContentVideoCodecInitializationFallback = false,
        enableAdContentAudioCodecInitializationFallback = false,
        assumeEmsgMetadataForHlsChunklessPreparations = true,
    )

    @Test
    fun `decodes a subset of elements, absent ones taking their defaults`() {
        // trimMargin joins the two lines into one object; the explicit null for
        // minForwardBufferLevelForQualityIncrease equals its default, so expected leaves it out.
        val text = """{"timeChangedInterval":0.5,"bandwidthEstimateWeightLimit":10,"shouldApplyTtmlRegionWorkaround":false,
            |"minForwardBufferLevelForQualityIncrease":null,"devicesThatRequireSurfaceWorkaround":["a"]}""".trimMargin()
        val expected = TweaksConfig(
            timeChangedInterval = 0.5,
            bandwidthEstimateWeightLimit = 10,
            shouldApplyTtmlRegionWorkaround = false,
            devicesThatRequireSurfaceWorkaround = listOf(DeviceDescription("a")),
        )
        assertEquals(expected, tweaksJson.decodeFromString(TweaksConfigSerializer, text))
        // An empty object must decode to the all-default config.
        assertEquals(TweaksConfig(), tweaksJson.decodeFromString(TweaksConfigSerializer, "{}"))
    }

    @Test
    fun `encodes defaults only when asked, and every value round trips`() {
        assertEquals("{}", tweaksJson.encodeToString(TweaksConfigSerializer, TweaksConfig()))

        val withDefaults = Json(from = tweaksJson) { encodeDefaults = true }
        // The JSON is parsed again so keys are compared as a set, not as text.
        val written = Json.parseToJsonElement(withDefaults.encodeToString(TweaksConfigSerializer, TweaksConfig()))
        // Every descriptor element must be written once defaults are encoded.
        assertEquals(TweaksConfigSerializer.descriptor.elementNames.toSet(), written.jsonObject.keys)

        val text = tweaksJson.encodeToString(TweaksConfigSerializer, changed)
        // changed differs from every default, so each element must be written and read back.
        assertEquals(changed, tweaksJson.decodeFromString(TweaksConfigSerializer, text))
    }

    @Test
    fun `devices go through the contextual serializer of the format's module`() {
        val config = TweaksConfig(devicesThatRequireSurfaceWorkaround = devices)
        val text = tweaksJson.encodeToString(TweaksConfigSerializer, config)
        assertEquals("""{"devicesThatRequireSurfaceWorkaround":["a","b"]}""", text)
        assertEquals(config, tweaksJson.decodeFromString(TweaksConfigSerializer, text))

        // Plain Json has no contextual serializer for DeviceDescription, so decoding must fail.
        assertFailsWith<SerializationException> { Json.decodeFromString(TweaksConfigSerializer, text) }
    }

    @Test
    fun `decodes from a format that delivers every element in order`() {
        // There are 25 values in descriptor order: 2 is the device count before "a" and "b". The
        // null fills localDynamicDashWindowUpdateInterval.
        val values = listOf(
            0.5, 10, false, null, true, true, true, false, 2, "a", "b",
            true, true, true, true, true, true, true, 3.0, false, false, false, false, false, true,
        )
        // Only that element differs from changed, because the list gives it null.
        val expected = changed.copy(localDynamicDashWindowUpdateInterval = null)
        assertEquals(expected, TweaksConfigSerializer.deserialize(SequentialDecoder(values)))
    }

    /** Hands out [values] in descriptor order; a list is its size followed by its items. */
    private class SequentialDecoder(private val values: List<Any?>) : AbstractDecoder() {
        /**
         * This is the index of the next unread value, shared by every decode call.
         */
        private var next = 0

        /**
         * This supplies DeviceDescriptionSerializer, whose decodeString ends in decodeValue.
         */
        override val serializersModule = tweaksJson.serializersModule

        /**
         * Returning true makes the deserializer read elements in order without asking
         * decodeElementIndex.
         */
        override fun decodeSequentially() = true

        override fun decodeElementIndex(descriptor: SerialDescriptor): Int = error("only sequential decoding")

        /**
         * A list's size is read as the next value, so 2 precedes its two items.
         */
        override fun decodeCollectionSize(descriptor: SerialDescriptor) = decodeInt()

        /**
         * This throws on a null that was not first checked with decodeNotNullMark.
         */
        override fun decodeValue(): Any = values[next++]!!

        /**
         * This peeks without advancing, so decodeNull or decodeValue then consumes the same value.
         */
        override fun decodeNotNullMark() = values[next] != null

        override fun decodeNull(): Nothing? = null.also { next++ }
    }
}
