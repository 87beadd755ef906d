/*
 * Converts TweaksConfig to and from any kotlinx.serialization format by hand, using a class
 * descriptor of 23 optional elements whose positions 0 to 22 are the indices both deserialize and
 * serialize work with. Decoding first collects each element into a nullable local. It either reads
 * every element in descriptor order, when the decoder supports sequential decoding, or loops over
 * whatever indices the decoder reports. It then replaces each still-missing element with a fixed
 * default before building the config. Encoding writes an element only when it differs from that
 * same default or the format asks for defaults, so the default literals in the two methods must
 * stay in step.
 */
package com.bitmovin.player.core.tweaks

import com.bitmovin.player.api.DeviceDescription
import com.bitmovin.player.api.TweaksConfig
import kotlinx.serialization.ContextualSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * Serializer for [TweaksConfig] in which every element is optional.
 * Elements absent from the input take their default values, and elements equal to
 * their default are only encoded when the encoder asks for defaults.
 */
object TweaksConfigSerializer : KSerializer<TweaksConfig> {

    /**
     * Built on first access rather than when the object is initialized. The order of the element
     * calls fixes each element's index: timeChangedInterval is 0 and
     * assumeEmsgMetadataForHlsChunklessPreparations is 22. The index literals in deserialize and
     * serialize assume exactly this order, so inserting, removing or moving an element means
     * renumbering every branch in both methods.
     */
    override val descriptor: SerialDescriptor by lazy {
        // The serial name is the qualified name of the API class, not of this serializer object.
        buildClassSerialDescriptor("com.bitmovin.player.api.TweaksConfig") {
            // Each element is declared optional, telling formats it may be absent. deserialize
            // never requires any element, because every absent one is filled in afterwards.
            element("timeChangedInterval", Double.serializer().descriptor, isOptional = true)
            element("bandwidthEstimateWeightLimit", Int.serializer().descriptor, isOptional = true)
            element("languagePropertyNormalization", Boolean.serializer().descriptor, isOptional = true)
            // Nullable descriptor because null is both this element's default and a legal value.
            // Unlike the boolean and numeric elements, an absent value here stays null instead of
            // being replaced.
            element("localDynamicDashWindowUpdateInterval", Double.serializer().descriptor.nullable, isOptional = true)
            element("useFiletypeExtractorFallbackForHls", Boolean.serializer().descriptor, isOptional = true)
            element("useDrmSessionForClearPeriods", Boolean.serializer().descriptor, isOptional = true)
            element("useDrmSessionForClearSources", Boolean.serializer().descriptor, isOptional = true)
            element("shouldApplyTtmlRegionWorkaround", Boolean.serializer().descriptor, isOptional = true)
            // The list's element type is contextual, so the DeviceDescription serializer is looked
            // up in the format's serializers module at runtime and must be registered there. The
            // same ListSerializer(ContextualSerializer(...)) shape is rebuilt in both methods for
            // index 8 and must match this descriptor.
            element("devicesThatRequireSurfaceWorkaround", ListSerializer(ContextualSerializer(DeviceDescription::class)).descriptor, isOptional = true)
            element("enableImageMediaPlaylistThumbnailParsingForLive", Boolean.serializer().descriptor, isOptional = true)
            element("enableExoPlayerDebugLogging", Boolean.serializer().descriptor, isOptional = true)
            element("discardAdsWhileCasting", Boolean.serializer().descriptor, isOptional = true)
            element("preferSoftwareDecodingForAds", Boolean.serializer().descriptor, isOptional = true)
            element("preferSoftwareDecoding", Boolean.serializer().descriptor, isOptional = true)
            element("allowChunklessPreparationForHls", Boolean.serializer().descriptor, isOptional = true)
            element("enableFrameAboutToBeRenderedEvent", Boolean.serializer().descriptor, isOptional = true)
            // Second nullable element, at index 16, handled in every method exactly like index 3.
            element("minForwardBufferLevelForQualityIncrease", Double.serializer().descriptor.nullable, isOptional = true)
            element("enableMainContentDecodingDuringAds", Boolean.serializer().descriptor, isOptional = true)
            element("enableMainContentVideoCodecInitializationFallback", Boolean.serializer().descriptor, isOptional = true)
            element("enableMainContentAudioCodecInitializationFallback", Boolean.serializer().descriptor, isOptional = true)
            element("enableAdContentVideoCodecInitializationFallback", Boolean.serializer().descriptor, isOptional = true)
            element("enableAdContentAudioCodecInitializationFallback", Boolean.serializer().descriptor, isOptional = true)
            element("assumeEmsgMetadataForHlsChunklessPreparations", Boolean.serializer().descriptor, isOptional = true)
        }
    }

    /**
     * Decodes into nullable locals so that "not seen" (null) is distinct from a decoded value.
     * Defaults are applied only after decoding ends, which makes input order irrelevant and lets
     * any subset of elements be present.
     */
    override fun deserialize(decoder: Decoder): TweaksConfig {
        return decoder.decodeStructure(descriptor) {
            // Null here means the element has not been decoded. For indices 3 and 16 null is also
            // the final value, since their default is null.
            var timeChangedInterval: Double? = null
            var bandwidthEstimateWeightLimit: Int? = null
            var languagePropertyNormalization: Boolean? = null
            var localDynamicDashWindowUpdateInterval: Double? = null
            var useFiletypeExtractorFallbackForHls: Boolean? = null
            var useDrmSessionForClearPeriods: Boolean? = null
            var useDrmSessionForClearSources: Boolean? = null
            var shouldApplyTtmlRegionWorkaround: Boolean? = null
            var devicesThatRequireSurfaceWorkaround: List<DeviceDescription>? = null
            var enableImageMediaPlaylistThumbnailParsingForLive: Boolean? = null
            var enableExoPlayerDebugLogging: Boolean? = null
            var discardAdsWhileCasting: Boolean? = null
            var preferSoftwareDecodingForAds: Boolean? = null
            var preferSoftwareDecoding: Boolean? = null
            var allowChunklessPreparationForHls: Boolean? = null
            var enableFrameAboutToBeRenderedEvent: Boolean? = null
            var minForwardBufferLevelForQualityIncrease: Double? = null
            var enableMainContentDecodingDuringAds: Boolean? = null
            var enableMainContentVideoCodecInitializationFallback: Boolean? = null
            var enableMainContentAudioCodecInitializationFallback: Boolean? = null
            var enableAdContentVideoCodecInitializationFallback: Boolean? = null
            var enableAdContentAudioCodecInitializationFallback: Boolean? = null
            var assumeEmsgMetadataForHlsChunklessPreparations: Boolean? = null

            // decodeSequentially returns true only when the decoder guarantees every element
            // arrives in descriptor order. In that case no index lookup happens, each of the 23
            // elements is read exactly once, and no local is left null by absence, except where a
            // nullable element decodes as null.
            if (decodeSequentially()) {
                // Sequential decoders deliver every element in descriptor order
                timeChangedInterval = decodeDoubleElement(descriptor, index = 0)
                bandwidthEstimateWeightLimit = decodeIntElement(descriptor, index = 1)
                languagePropertyNormalization = decodeBooleanElement(descriptor, index = 2)
                // Nothing has been decoded yet in this branch, so null is passed as the previous
                // value here and for the list at index 8.
                localDynamicDashWindowUpdateInterval = decodeNullableSerializableElement(descriptor, index = 3, Double.serializer(), null)
                useFiletypeExtractorFallbackForHls = decodeBooleanElement(descriptor, index = 4)
                useDrmSessionForClearPeriods = decodeBooleanElement(descriptor, index = 5)
                useDrmSessionForClearSources = decodeBooleanElement(descriptor, index = 6)
                shouldApplyTtmlRegionWorkaround = decodeBooleanElement(descriptor, index = 7)
                // Read through the non-nullable list serializer, so the result is a list, possibly
                // empty, and not null.
                devicesThatRequireSurfaceWorkaround = decodeSerializableElement(descriptor, index = 8, ListSerializer(ContextualSerializer(DeviceDescription::class)), null)
                enableImageMediaPlaylistThumbnailParsingForLive = decodeBooleanElement(descriptor, index = 9)
                enableExoPlayerDebugLogging = decodeBooleanElement(descriptor, index = 10)
                discardAdsWhileCasting = decodeBooleanElement(descriptor, index = 11)
                preferSoftwareDecodingForAds = decodeBooleanElement(descriptor, index = 12)
                preferSoftwareDecoding = decodeBooleanElement(descriptor, index = 13)
                allowChunklessPreparationForHls = decodeBooleanElement(descriptor, index = 14)
                enableFrameAboutToBeRenderedEvent = decodeBooleanElement(descriptor, index = 15)
                minForwardBufferLevelForQualityIncrease = decodeNullableSerializableElement(descriptor, index = 16, Double.serializer(), null)
                enableMainContentDecodingDuringAds = decodeBooleanElement(descriptor, index = 17)
                enableMainContentVideoCodecInitializationFallback = decodeBooleanElement(descriptor, index = 18)
                enableMainContentAudioCodecInitializationFallback = decodeBooleanElement(descriptor, index = 19)
                enableAdContentVideoCodecInitializationFallback = decodeBooleanElement(descriptor, index = 20)
                enableAdContentAudioCodecInitializationFallback = decodeBooleanElement(descriptor, index = 21)
                assumeEmsgMetadataForHlsChunklessPreparations = decodeBooleanElement(descriptor, index = 22)
            } else {
                // Runs until the decoder reports DECODE_DONE. Example: input holding
                // timeChangedInterval 0.5 and preferSoftwareDecoding true yields indices 0 and 13,
                // then DECODE_DONE. The result keeps 0.5 and true, while
                // bandwidthEstimateWeightLimit falls back to 2000 and
                // languagePropertyNormalization to true.
                loop@ while (true) {
                    // Each branch uses the accessor that matches the type the descriptor declares
                    // for that index, such as Double for 0 and Int for 1. If a key appears twice,
                    // the later primitive value overwrites the local.
                    when (val index = decodeElementIndex(descriptor)) {
                        0 -> timeChangedInterval = decodeDoubleElement(descriptor, index = 0)
                        1 -> bandwidthEstimateWeightLimit = decodeIntElement(descriptor, index = 1)
                        2 -> languagePropertyNormalization = decodeBooleanElement(descriptor, index = 2)
                        // The current local is passed as the previous value, so on a repeated key
                        // the decoder receives what was decoded before. The same applies to
                        // indices 8 and 16.
                        3 -> localDynamicDashWindowUpdateInterval = decodeNullableSerializableElement(descriptor, index = 3, Double.serializer(), localDynamicDashWindowUpdateInterval)
                        4 -> useFiletypeExtractorFallbackForHls = decodeBooleanElement(descriptor, index = 4)
                        5 -> useDrmSessionForClearPeriods = decodeBooleanElement(descriptor, index = 5)
                        6 -> useDrmSessionForClearSources = decodeBooleanElement(descriptor, index = 6)
                        7 -> shouldApplyTtmlRegionWorkaround = decodeBooleanElement(descriptor, index = 7)
                        // Contextual lookup of DeviceDescription happens here too, so decoding
                        // this element fails if the format has no serializer registered for it.
                        8 -> devicesThatRequireSurfaceWorkaround = decodeSerializableElement(descriptor, index = 8, ListSerializer(ContextualSerializer(DeviceDescription::class)), devicesThatRequireSurfaceWorkaround)
                        9 -> enableImageMediaPlaylistThumbnailParsingForLive = decodeBooleanElement(descriptor, index = 9)
                        10 -> enableExoPlayerDebugLogging = decodeBooleanElement(descriptor, index = 10)
                        11 -> discardAdsWhileCasting = decodeBooleanElement(descriptor, index = 11)
                        12 -> preferSoftwareDecodingForAds = decodeBooleanElement(descriptor, index = 12)
                        13 -> preferSoftwareDecoding = decodeBooleanElement(descriptor, index = 13)
                        14 -> allowChunklessPreparationForHls = decodeBooleanElement(descriptor, index = 14)
                        15 -> enableFrameAboutToBeRenderedEvent = decodeBooleanElement(descriptor, index = 15)
                        16 -> minForwardBufferLevelForQualityIncrease = decodeNullableSerializableElement(descriptor, index = 16, Double.serializer(), minForwardBufferLevelForQualityIncrease)
                        17 -> enableMainContentDecodingDuringAds = decodeBooleanElement(descriptor, index = 17)
                        18 -> enableMainContentVideoCodecInitializationFallback = decodeBooleanElement(descriptor, index = 18)
                        19 -> enableMainContentAudioCodecInitializationFallback = decodeBooleanElement(descriptor, index = 19)
                        20 -> enableAdContentVideoCodecInitializationFallback = decodeBooleanElement(descriptor, index = 20)
                        21 -> enableAdContentAudioCodecInitializationFallback = decodeBooleanElement(descriptor, index = 21)
                        22 -> assumeEmsgMetadataForHlsChunklessPreparations = decodeBooleanElement(descriptor, index = 22)
                        // DECODE_DONE ends the loop. Any other index the decoder returns, for
                        // example CompositeDecoder.UNKNOWN_NAME or a number above 22, reaches the
                        // else branch and aborts the whole decode with a SerializationException.
                        CompositeDecoder.DECODE_DONE -> break@loop
                        else -> throw SerializationException("Unexpected index: $index")
                    }
                }
            }

            // Set element defaults if necessary
            TweaksConfig(
                timeChangedInterval = timeChangedInterval ?: 0.2,
                bandwidthEstimateWeightLimit = bandwidthEstimateWeightLimit ?: 2000,
                languagePropertyNormalization = languagePropertyNormalization ?: true,
                localDynamicDashWindowUpdateInterval = localDynamicDashWindowUpdateInterval,
                useFiletypeExtractorFallbackForHls = useFiletypeExtractorFallbackForHls ?: false,
                useDrmSessionForClearPeriods = useDrmSessionForClearPeriods ?: false,
                useDrmSessionForClearSources = useDrmSessionForClearSources ?: false,
                shouldApplyTtmlRegionWorkaround = shouldApplyTtmlRegionWorkaround ?: true,
                devicesThatRequireSurfaceWorkaround = devicesThatRequireSurfaceWorkaround ?: emptyList(),
                enableImageMediaPlaylistThumbnailParsingForLive = enableImageMediaPlaylistThumbnailParsingForLive ?: false,
                enableExoPlayerDebugLogging = enableExoPlayerDebugLogging ?: false,
                discardAdsWhileCasting = discardAdsWhileCasting ?: false,
                preferSoftwareDecodingForAds = preferSoftwareDecodingForAds ?: false,
                preferSoftwareDecoding = preferSoftwareDecoding ?: false,
                allowChunklessPreparationForHls = allowChunklessPreparationForHls ?: false,
                enableFrameAboutToBeRenderedEvent = enableFrameAboutToBeRenderedEvent ?: false,
                minForwardBufferLevelForQualityIncrease = minForwardBufferLevelForQualityIncrease,
                enableMainContentDecodingDuringAds = enableMainContentDecodingDuringAds ?: true,
                enableMainContentVideoCodecInitializationFallback = enableMainContentVideoCodecInitializationFallback ?: true,
                enableMainContentAudioCodecInitializationFallback = enableMainContentAudioCodecInitializationFallback ?: true,
                enableAdContentVideoCodecInitializationFallback = enableAdContentVideoCodecInitializationFallback
                    ?: true,
                enableAdContentAudioCodecInitializationFallback = enableAdContentAudioCodecInitializationFallback
                    ?: true,
                assumeEmsgMetadataForHlsChunklessPreparations = assumeEmsgMetadataForHlsChunklessPreparations
                    ?: false,
            )
        }
    }

    /**
     * Mirrors the defaults deserialize substitutes: each element is skipped when it equals that
     * default. Output from a format that omits defaults therefore decodes back to the same field
     * values, because the missing elements are refilled. Elements are written in index order 0 to
     * 22, which keeps sequential formats aligned with the descriptor.
     */
    override fun serialize(encoder: Encoder, value: TweaksConfig) {
        encoder.encodeStructure(descriptor) {
            // Example with defaults not requested: a timeChangedInterval of 0.2 writes nothing,
            // while 0.5 is written. The test is exact Double equality, so 0.2000001 is also
            // written.
            if (shouldEncodeElementDefault(descriptor, index = 0) || value.timeChangedInterval != 0.2) {
                encodeDoubleElement(descriptor, index = 0, value.timeChangedInterval)
            }
            // The 2000 here must equal the fallback in deserialize. If they differed, a value
            // equal to this default would be skipped and would come back as the other default.
            if (shouldEncodeElementDefault(descriptor, index = 1) || value.bandwidthEstimateWeightLimit != 2000) {
                encodeIntElement(descriptor, index = 1, value.bandwidthEstimateWeightLimit)
            }
            // Booleans whose default is true are written only when false, here and for indices 7
            // and 17 to 21. Those defaulting to false are written only when true.
            if (shouldEncodeElementDefault(descriptor, index = 2) || !value.languagePropertyNormalization) {
                encodeBooleanElement(descriptor, index = 2, value.languagePropertyNormalization)
            }
            // A non-null interval is always written. When defaults are requested and the value is
            // null, the nullable serializer encodes an explicit null.
            if (shouldEncodeElementDefault(descriptor, index = 3) || value.localDynamicDashWindowUpdateInterval != null) {
                encodeNullableSerializableElement(descriptor, index = 3, Double.serializer(), value.localDynamicDashWindowUpdateInterval)
            }
            // Default false, matching the fallback in deserialize, so a true value is what gets
            // written. The same holds for indices 5, 6 and 9 to 15.
            if (shouldEncodeElementDefault(descriptor, index = 4) || value.useFiletypeExtractorFallbackForHls) {
                encodeBooleanElement(descriptor, index = 4, value.useFiletypeExtractorFallbackForHls)
            }
            if (shouldEncodeElementDefault(descriptor, index = 5) || value.useDrmSessionForClearPeriods) {
                encodeBooleanElement(descriptor, index = 5, value.useDrmSessionForClearPeriods)
            }
            if (shouldEncodeElementDefault(descriptor, index = 6) || value.useDrmSessionForClearSources) {
                encodeBooleanElement(descriptor, index = 6, value.useDrmSessionForClearSources)
            }
            // Default true, so only a disabled workaround appears in output unless defaults are
            // requested.
            if (shouldEncodeElementDefault(descriptor, index = 7) || !value.shouldApplyTtmlRegionWorkaround) {
                encodeBooleanElement(descriptor, index = 7, value.shouldApplyTtmlRegionWorkaround)
            }
            // Lists compare by content, so any non-empty list is written and an empty one only
            // when defaults are requested. Its items again need the contextual DeviceDescription
            // serializer.
            if (shouldEncodeElementDefault(descriptor, index = 8) || value.devicesThatRequireSurfaceWorkaround != emptyList<DeviceDescription>()) {
                encodeSerializableElement(descriptor, index = 8, ListSerializer(ContextualSerializer(DeviceDescription::class)), value.devicesThatRequireSurfaceWorkaround)
            }
            if (shouldEncodeElementDefault(descriptor, index = 9) || value.enableImageMediaPlaylistThumbnailParsingForLive) {
                encodeBooleanElement(descriptor, index = 9, value.enableImageMediaPlaylistThumbnailParsingForLive)
            }
            if (shouldEncodeElementDefault(descriptor, index = 10) || value.enableExoPlayerDebugLogging) {
                encodeBooleanElement(descriptor, index = 10, value.enableExoPlayerDebugLogging)
            }
            if (shouldEncodeElementDefault(descriptor, index = 11) || value.discardAdsWhileCasting) {
                encodeBooleanElement(descriptor, index = 11, value.discardAdsWhileCasting)
            }
            if (shouldEncodeElementDefault(descriptor, index = 12) || value.preferSoftwareDecodingForAds) {
                encodeBooleanElement(descriptor, index = 12, value.preferSoftwareDecodingForAds)
            }
            if (shouldEncodeElementDefault(descriptor, index = 13) || value.preferSoftwareDecoding) {
                encodeBooleanElement(descriptor, index = 13, value.preferSoftwareDecoding)
            }
            if (shouldEncodeElementDefault(descriptor, index = 14) || value.allowChunklessPreparationForHls) {
                encodeBooleanElement(descriptor, index = 14, value.allowChunklessPreparationForHls)
            }
            if (shouldEncodeElementDefault(descriptor, index = 15) || value.enableFrameAboutToBeRenderedEvent) {
                encodeBooleanElement(descriptor, index = 15, value.enableFrameAboutToBeRenderedEvent)
            }
            // Same rule as index 3: a null value is omitted unless defaults are requested, and
            // then it is written as an explicit null.
            if (shouldEncodeElementDefault(descriptor, index = 16) || value.minForwardBufferLevelForQualityIncrease != null) {
                encodeNullableSerializableElement(descriptor, index = 16, Double.serializer(), value.minForwardBufferLevelForQualityIncrease)
            }
            // Start of the run of true-defaulted flags at indices 17 to 21, each written only when
            // false or when defaults are requested.
            if (shouldEncodeElementDefault(descriptor, index = 17) || !value.enableMainContentDecodingDuringAds) {
                encodeBooleanElement(descriptor, index = 17, value.enableMainContentDecodingDuringAds)
            }
            if (shouldEncodeElementDefault(descriptor, index = 18) || !value.enableMainContentVideoCodecInitializationFallback) {
                encodeBooleanElement(descriptor, index = 18, value.enableMainContentVideoCodecInitializationFallback)
            }
            if (shouldEncodeElementDefault(descriptor, index = 19) || !value.enableMainContentAudioCodecInitializationFallback) {
                encodeBooleanElement(descriptor, index = 19, value.enableMainContentAudioCodecInitializationFallback)
            }
            if (shouldEncodeElementDefault(descriptor, index = 20) || !value.enableAdContentVideoCodecInitializationFallback) {
                encodeBooleanElement(descriptor, index = 20, value.enableAdContentVideoCodecInitializationFallback)
            }
            if (shouldEncodeElementDefault(descriptor, index = 21) || !value.enableAdContentAudioCodecInitializationFallback) {
                encodeBooleanElement(descriptor, index = 21, value.enableAdContentAudioCodecInitializationFallback)
            }
            // Last element. Its default is false in both methods, so it is written only when true
            // or when defaults are requested.
            if (shouldEncodeElementDefault(descriptor, index = 22) || value.assumeEmsgMetadataForHlsChunklessPreparations) {
                encodeBooleanElement(descriptor, index = 22, value.assumeEmsgMetadataForHlsChunklessPreparations)
            }
        }
    }
}
