package today.betters.artofgoodlife.data

/**
 * One chapter of the book, with the artifacts that belong to it.
 */
data class Chapter(
    val chapterNumber: Int,
    val title: String,
    val artifacts: List<Artifact>
)
