/*
 * Holds a text-to-speech voice's id together with its display name.
 */
package jalnevio.openaudiobookify

data class TtsVoice(
    val id: String,
    val displayName: String
)
