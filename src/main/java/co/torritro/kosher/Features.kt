package co.torritro.kosher

import org.json.JSONObject

/** Per-user feature toggles and the modesty-model settings. */
class Features(
    val mediaAllowed: Boolean,
    val imageScan: Boolean,
    val blockUpdatesTab: Boolean,
    val coverProfilePhotos: Boolean,
    val modestyThreshold: Float,
    val modestyModelId: String?,
) {
    companion object {
        /** [mediaAllowedDefault] applies when the blob is missing or has no `mediaAllowed`;
         *  the other toggles default to true and the threshold is clamped to 0.3..0.95. */
        fun fromJson(o: JSONObject?, mediaAllowedDefault: Boolean): Features = Features(
            mediaAllowed = o?.optBoolean("mediaAllowed", mediaAllowedDefault) ?: mediaAllowedDefault,
            imageScan = o?.optBoolean("imageScan", true) ?: true,
            blockUpdatesTab = o?.optBoolean("blockUpdatesTab", true) ?: true,
            coverProfilePhotos = o?.optBoolean("coverProfilePhotos", true) ?: true,
            modestyThreshold = (o?.optDouble("modestyThreshold", 0.50) ?: 0.50).toFloat().coerceIn(0.30f, 0.95f),
            modestyModelId = o?.takeIf { !it.isNull("modestyModelId") }?.optString("modestyModelId")?.takeIf { it.isNotBlank() },
        )
    }
}
