package jalnevio.openaudiobookify

/**
 * Pairs an engine's package name with the label shown to the user.
 */
data class TtsEngine(
    val id: String,
    val label: String
)
