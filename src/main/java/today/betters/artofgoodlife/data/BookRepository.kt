/*
 * Gson maps the JSON onto these classes by field name: the book id, then chapters with their
 * decks.
 */
package today.betters.artofgoodlife.data

import android.content.Context
import com.google.gson.Gson
import java.io.InputStreamReader
import kotlin.text.Charsets

data class BookInfo(val bookId: String)

data class BookData(
    val bookInfo: BookInfo,
    val chapters: List<Chapter>
)

/**
 * The book's data, read once from the plain asset book_data.json.
 */
class BookRepository(context: Context) {
    /**
     * Read when built, so a missing or malformed asset throws on first access.
     */
    val bookData: BookData = context.assets.open("book_data.json").use { stream ->
        InputStreamReader(stream, Charsets.UTF_8).use { reader ->
            Gson().fromJson(reader, BookData::class.java)
        }
    }
}
