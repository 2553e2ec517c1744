package today.betters.artofgoodlife.data

/**
 * A chapter's slide deck. [pdfAsset] is the deck's PDF, a path inside the app's assets.
 */
data class Artifact(
    val id: String,
    val title: String,
    val pdfAsset: String
)
