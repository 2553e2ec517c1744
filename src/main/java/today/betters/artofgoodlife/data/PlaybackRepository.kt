/*
 * Each value lives under its own preferences key; writes use apply(), so later reads in the
 * process see them at once while the disk write happens in the background.
 */
package today.betters.artofgoodlife.data

import android.content.Context

/**
 * Local reading progress, kept in the preferences "good_life_playback": the slide position of
 * each artifact, the completed chapters and meditations, and the bookmarked chapter.
 */
class PlaybackRepository(context: Context) {
    private val prefs = context.getSharedPreferences("good_life_playback", Context.MODE_PRIVATE)

    /** The saved 0-based page of an artifact's deck, or 0 when none is saved. */
    fun getSlidePosition(audioId: String): Int = prefs.getInt("slide_position_$audioId", 0)

    fun saveSlidePosition(audioId: String, chapterNumber: Int, chapterTitle: String, page: Int, totalPages: Int) {
        prefs.edit().putInt("slide_position_$audioId", page).apply()
    }

    fun getCompletedChapters(): Set<Int> = getIntSet("completed_chapters")

    fun getCompletedMeditations(): Set<Int> = getIntSet("completed_meditations")

    /** The bookmarked chapter, or null when none is set. */
    fun getBookmarkedChapter(): Int? =
        if (prefs.contains("bookmarked_chapter")) prefs.getInt("bookmarked_chapter", 1) else null

    /**
     * Adds the remote chapters and meditations to the local ones. A remote focus chapter, when
     * present, becomes the bookmark.
     */
    fun mergeRemoteProgress(remoteChapters: Set<Int>, remoteMeditations: Set<Int>, remoteFocusChapter: Int?) {
        // Sets are joined, never narrowed: local {1, 2} with remote {2, 5} stores {1, 2, 5}, so a
        // chapter done on either side stays done.
        val editor = prefs.edit()
            .putStringSet("completed_chapters", (getCompletedChapters() + remoteChapters).map { it.toString() }.toSet())
            .putStringSet("completed_meditations", (getCompletedMeditations() + remoteMeditations).map { it.toString() }.toSet())
        // A null focus keeps any existing bookmark.
        if (remoteFocusChapter != null) {
            editor.putInt("bookmarked_chapter", remoteFocusChapter)
        }
        editor.apply()
    }

    /**
     * Preferences hold no int set, so numbers go in as strings; a missing key gives an empty set
     * and an entry that isn't an int is dropped.
     */
    private fun getIntSet(key: String): Set<Int> =
        prefs.getStringSet(key, emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
}
