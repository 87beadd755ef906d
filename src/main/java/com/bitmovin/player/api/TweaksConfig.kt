package com.bitmovin.player.api

/**
 * A player's tweak settings. Each default is the value that TweaksConfigSerializer substitutes for
 * an absent element, so `TweaksConfig()` is what an empty structure decodes to.
 */
data class TweaksConfig(
    val timeChangedInterval: Double = 0.2,
    val bandwidthEstimateWeightLimit: Int = 2000,
    val languagePropertyNormalization: Boolean = true,
    val localDynamicDashWindowUpdateInterval: Double? = null,
    val useFiletypeExtractorFallbackForHls: Boolean = false,
    val useDrmSessionForClearPeriods: Boolean = false,
    val useDrmSessionForClearSources: Boolean = false,
    val shouldApplyTtmlRegionWorkaround: Boolean = true,
    val devicesThatRequireSurfaceWorkaround: List<DeviceDescription> = emptyList(),
    val enableImageMediaPlaylistThumbnailParsingForLive: Boolean = false,
    val enableExoPlayerDebugLogging: Boolean = false,
    val discardAdsWhileCasting: Boolean = false,
    val preferSoftwareDecodingForAds: Boolean = false,
    val preferSoftwareDecoding: Boolean = false,
    val allowChunklessPreparationForHls: Boolean = false,
    val enableFrameAboutToBeRenderedEvent: Boolean = false,
    val minForwardBufferLevelForQualityIncrease: Double? = null,
    val enableMainContentDecodingDuringAds: Boolean = true,
    val enableMainContentVideoCodecInitializationFallback: Boolean = true,
    val enableMainContentAudioCodecInitializationFallback: Boolean = true,
    val enableAdContentVideoCodecInitializationFallback: Boolean = true,
    val enableAdContentAudioCodecInitializationFallback: Boolean = true,
    val assumeEmsgMetadataForHlsChunklessPreparations: Boolean = false,
)
