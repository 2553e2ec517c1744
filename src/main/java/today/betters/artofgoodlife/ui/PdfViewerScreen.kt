/*
 * Shows one PDF slide deck from the app's assets, one page at a time, and remembers the last
 * viewed page for each artifact. PdfViewerScreen copies the asset into the cache on an IO thread,
 * opens a PdfRenderer and keeps it in remembered state, then draws the saved page through
 * renderPdfPage. Every way of moving between pages (side taps, swipes, arrow buttons) goes through
 * goToPage. goToPage clamps the target, saves the position to the repository and renders the new
 * page into the shared bitmap state. The copy button passes that bitmap to copySlideToClipboard,
 * which shrinks it with compressSlideToJpeg, writes it to a cache file and puts a content URI on
 * the clipboard.
 */
package today.betters.artofgoodlife.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.pointer.pointerInput
import today.betters.artofgoodlife.GoodLifeApp
import today.betters.artofgoodlife.data.Artifact
import today.betters.artofgoodlife.data.Chapter
import today.betters.artofgoodlife.data.PlaybackRepository
import today.betters.artofgoodlife.ui.theme.EmeraldPrimary
import today.betters.artofgoodlife.ui.theme.Slate800
import today.betters.artofgoodlife.ui.theme.Slate900
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compresses a slide bitmap into a JPEG ByteArray.
 * The width is capped at 1280px; quality and then scale are lowered to try to stay under [maxSizeBytes].
 */
private fun compressSlideToJpeg(sourceBitmap: Bitmap, maxSizeBytes: Long = 250 * 1024): ByteArray {
    // 1. Scale down to at most 1280px wide, keeping the aspect ratio
    val targetWidth = minOf(sourceBitmap.width, 1280)
    // The ratio is 1.0 whenever the source is 1280px wide or narrower, so the height is kept.
    // Example: a 2560x1440 render gives ratio 0.5 and a 1280x720 target.
    val ratio = targetWidth.toFloat() / sourceBitmap.width
    val targetHeight = (sourceBitmap.height * ratio).toInt()

    // When neither dimension changes, the source bitmap itself is reused and no scaled copy is
    // allocated.
    val scaledBitmap = if (sourceBitmap.width != targetWidth || sourceBitmap.height != targetHeight) {
        Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true)
    } else {
        sourceBitmap
    }

    // 2. Flatten onto a white background, since JPEG has no transparency
    val flattenedBitmap = Bitmap.createBitmap(scaledBitmap.width, scaledBitmap.height, Bitmap.Config.ARGB_8888)
    // The new ARGB_8888 bitmap starts fully transparent. Painting white first means transparent
    // slide areas come out white in the JPEG, because the encoder would otherwise drop alpha in an
    // undefined way.
    val canvas = android.graphics.Canvas(flattenedBitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    canvas.drawBitmap(scaledBitmap, 0f, 0f, null)

    // 3. Compress JPEG with quality adjustment
    var quality = 85
    // First attempt at quality 85. The output stream is replaced rather than reset before each
    // later attempt, so a size reading only ever reflects one encode.
    var outputStream = java.io.ByteArrayOutputStream()
    flattenedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)

    // Quality steps 85, 70, 55, 40, 25, 10, stopping as soon as the output fits. Because the test
    // is quality > 20, quality 25 still drops to 10, so up to six encodes can run.
    while (outputStream.size() > maxSizeBytes && quality > 20) {
        quality -= 15
        outputStream = java.io.ByteArrayOutputStream()
        flattenedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
    }

    // Reached only if even quality 10 is over the limit. The fallback encodes once at a fixed
    // quality of 65 and returns the result without checking its size again.
    if (outputStream.size() > maxSizeBytes) {
        // If still too large, scale down further to 75%
        val reducedWidth = (scaledBitmap.width * 0.75f).toInt()
        // The 75% is taken from the already width-capped size. Example: 1280x720 becomes 960x540.
        val reducedHeight = (scaledBitmap.height * 0.75f).toInt()
        val reducedBitmap = Bitmap.createBitmap(reducedWidth, reducedHeight, Bitmap.Config.ARGB_8888)
        val rCanvas = android.graphics.Canvas(reducedBitmap)
        rCanvas.drawColor(android.graphics.Color.WHITE)
        val matrix = android.graphics.Matrix()
        matrix.setScale(0.75f, 0.75f)
        // The matrix shrinks the white-flattened bitmap to fit the smaller canvas. The canvas is
        // painted white again, so edge pixels left uncovered by the rounding stay white.
        rCanvas.drawBitmap(flattenedBitmap, matrix, null)
        
        outputStream = java.io.ByteArrayOutputStream()
        reducedBitmap.compress(Bitmap.CompressFormat.JPEG, 65, outputStream)
    }

    // The bytes of whichever encode ran last are returned: the first under the limit, the
    // quality-10 attempt, or the 75% fallback.
    return outputStream.toByteArray()
}

/**
 * Copies the compressed slide Bitmap to the Android system clipboard as a FileProvider URI.
 */
private fun copySlideToClipboard(context: Context, bitmap: Bitmap?, chapterNumber: Int, page: Int) {
    // Happens while the deck is still loading or after rendering failed. The user sees a toast and
    // nothing is written.
    if (bitmap == null) {
        android.widget.Toast.makeText(context, "Slide is still loading...", android.widget.Toast.LENGTH_SHORT).show()
        return
    }

    try {
        // Compression, the file write and the clipboard update all run on the calling thread. Here
        // that is the click handler.
        val compressedBytes = compressSlideToJpeg(bitmap)
        // Integer division rounds down. Example: 250,000 bytes shows as 244 KB.
        val fileSizeKb = compressedBytes.size / 1024

        // Save to isolated slide cache folder
        val slideFolder = File(context.cacheDir, "slides")
        slideFolder.mkdirs()
        // The name is built only from the chapter number and the 1-based page, so copying the same
        // slide again overwrites the earlier file.
        val file = File(slideFolder, "slide_ch${chapterNumber}_$page.jpg")
        // The file must be under the app's cache directory for the FileProvider URI below to
        // resolve. getUriForFile throws IllegalArgumentException when no provider with that
        // authority covers this path, and the catch below handles that.
        file.writeBytes(compressedBytes)

        // Generate FileProvider URI
        val uri = androidx.core.content.FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )

        // Set to Clipboard
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // newUri asks the content resolver for the URI's MIME type, so a pasting app can tell the
        // clip is an image rather than plain text.
        val clip = android.content.ClipData.newUri(context.contentResolver, "Slide Image", uri)
        clipboard.setPrimaryClip(clip)

        android.widget.Toast.makeText(
            context,
            "📋 Slide $page copied to clipboard ($fileSizeKb KB)",
            android.widget.Toast.LENGTH_SHORT
        ).show()

    } catch (e: Exception) {
        // Any failure (encoding, disk write, FileProvider setup, clipboard) is logged and reported
        // in a toast. It does not propagate to the Compose click handler.
        e.printStackTrace()
        android.widget.Toast.makeText(context, "Failed to copy slide: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    }
}

/**
 * Slide deck viewer.
 * Renders PDF pages on demand and saves the current slide position per artifact.
 * In landscape mode the view is immersive, with controls toggled by a center tap.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PdfViewerScreen(
    chapter: Chapter,
    artifact: Artifact,
    onClose: () -> Unit
) {
    // The context may not be an Activity itself, for example when it is a wrapper. In that case
    // activity is null and the system-bar handling below is skipped.
    val context = LocalContext.current
    val activity = context as? Activity
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

    // Throws ClassCastException if the application class is not GoodLifeApp. The repository
    // supplies the saved page and receives every position update.
    val app = context.applicationContext as GoodLifeApp
    val repository = app.playbackRepository
    
    // State: Saved progress
    val savedPage = remember(artifact.id) {
        // Read once per artifact id. The value is only a starting point; the load effect clamps it
        // after the real page count is known.
        repository.getSlidePosition(artifact.id)
    }
    
    // Zero-based page index. Every label adds 1 to it, and goToPage and the load effect are the
    // only places that write it.
    val currentPageIndex = remember { mutableIntStateOf(savedPage) }
    // Starts at 1 rather than 0 so the labels read "Slide 1 / 1" during loading, and so the bound
    // checks against totalPages - 1 do not go negative.
    val totalPages = remember { mutableIntStateOf(1) }
    val currentBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // Set to false after the load attempt whether it succeeded or failed. Only then does the UI
    // choose between the slide image and the error text.
    val isLoading = remember { mutableStateOf(true) }
    // Stays null until the load effect opens the deck, and stays null if opening fails. goToPage
    // then updates the index but cannot render.
    val renderer = remember { mutableStateOf<PdfRenderer?>(null) }
    
    // Controls overlay visibility
    val areControlsVisible = remember { mutableStateOf(true) }

    // Hide/Show Status Bar on Landscape orientation change or Screen close
    DisposableEffect(isLandscape) {
        // Keyed on orientation. Rotating first runs onDispose, which shows the bars, and then this
        // block runs again for the new orientation.
        val window = activity?.window
        if (window != null) {
            val insetsController = androidx.core.view.WindowCompat.getInsetsController(window, window.decorView)
            if (isLandscape) {
                // In immersive landscape the bars can still be revealed briefly by swiping from
                // the edge, and they hide again on their own.
                insetsController.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                insetsController.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            } else {
                insetsController.show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            }
        }
        onDispose {
            // Restoring the bars when the screen leaves composition keeps other screens from
            // inheriting the hidden state set for landscape.
            val disposedWindow = activity?.window
            if (disposedWindow != null) {
                androidx.core.view.WindowCompat.getInsetsController(disposedWindow, disposedWindow.decorView)
                    .show(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Load the slide deck
    LaunchedEffect(artifact) {
        // The asset copy and PDF open run off the main thread. The state writes inside are Compose
        // snapshot state, so they reach the UI without any explicit switch back.
        withContext(Dispatchers.IO) {
            try {
                // PdfRenderer needs a seekable descriptor, so the deck is copied out of the assets
                // into a file first.
                val deckFile = File(context.cacheDir, artifact.pdfAsset.substringAfterLast('/'))
                context.assets.open(artifact.pdfAsset).use { input -> deckFile.outputStream().use { input.copyTo(it) } }
                val pdfRenderer = PdfRenderer(android.os.ParcelFileDescriptor.open(deckFile, android.os.ParcelFileDescriptor.MODE_READ_ONLY))
                renderer.value = pdfRenderer
                totalPages.intValue = pdfRenderer.pageCount
                // Clamps a saved page that lies outside the deck. Example: saved 12 in a 10-page
                // deck gives 9. A 0-page deck gives coerceIn(0, 0), which is 0. renderPdfPage then
                // draws nothing, so the error text appears.
                currentPageIndex.intValue = savedPage.coerceIn(0, (totalPages.intValue - 1).coerceAtLeast(0))
                renderPdfPage(pdfRenderer, currentPageIndex.intValue) { bmp ->
                    currentBitmap.value = bmp
                }
            } catch (e: Exception) {
                // Errors are only logged. The bitmap stays null, so after isLoading is cleared the
                // screen shows "Unable to render slide deck."
                e.printStackTrace()
            }
            isLoading.value = false
        }
    }

    // Save progress automatically when leaving screen
    DisposableEffect(Unit) {
        onDispose {
            // Keyed on Unit, so this runs only when the viewer leaves composition, not on
            // rotation. It saves the latest index, which covers any change goToPage has not
            // already saved.
            repository.saveSlidePosition(
                audioId = artifact.id,
                chapterNumber = chapter.chapterNumber,
                chapterTitle = "Chapter ${chapter.chapterNumber}: ${chapter.title} (${artifact.title})",
                page = currentPageIndex.intValue,
                totalPages = totalPages.intValue
            )
            // Closed after the final save and only at disposal. goToPage and renderPdfPage must
            // not use the renderer after this point.
            renderer.value?.close()
        }
    }

    // Landscape and portrait share all the state above and differ only in layout and in what a
    // center tap does.
    if (isLandscape) {
        // ---- MAXIMIZED LANDSCAPE IMMERSIVE VIEW ----
        val showTopControls = areControlsVisible.value

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Slate900)
                .pointerInput(Unit) {
                    // Tap zones split by width. Example: with a 1000px width, x below 250 goes
                    // back, x above 750 goes forward, and 250 to 750 (edges included) toggles the
                    // controls.
                    detectTapGestures { offset ->
                        val w = size.width
                        if (offset.x < w * 0.25f) {
                            // Left Tap -> Previous
                            if (currentPageIndex.intValue > 0) {
                                // The bound check stops calls at the ends. goToPage would clamp
                                // anyway, but it would re-save and re-render only when the bitmap
                                // is null.
                                goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue - 1)
                            }
                        } else if (offset.x > w * 0.75f) {
                            // Right Tap -> Next
                            if (currentPageIndex.intValue < totalPages.intValue - 1) {
                                goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue + 1)
                            }
                        } else {
                            // Center Tap -> Toggle Controls
                            areControlsVisible.value = !areControlsVisible.value
                        }
                    }
                }
                .pointerInput(Unit) {
                    // Each swipe accumulates horizontal movement in pixels. The total is reset at
                    // drag start, so one gesture's distance never carries into the next.
                    var totalDragX = 0f
                    // Acts only when the drag ends. A net movement of 50px or less either way does
                    // nothing, so small jitters do not change the slide.
                    detectHorizontalDragGestures(
                        onDragStart = { totalDragX = 0f },
                        onDragEnd = {
                            if (totalDragX < -50f) {
                                // Swipe Left -> Next
                                if (currentPageIndex.intValue < totalPages.intValue - 1) {
                                    goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue + 1)
                                }
                            } else if (totalDragX > 50f) {
                                // Swipe Right -> Previous
                                if (currentPageIndex.intValue > 0) {
                                    goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue - 1)
                                }
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            totalDragX += dragAmount
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            // Order matters: the loading spinner wins, then a rendered slide, and the error text
            // appears only after loading has finished without a bitmap.
            if (isLoading.value) {
                CircularProgressIndicator(color = EmeraldPrimary)
            } else if (currentBitmap.value != null) {
                // The non-null check on the line above guarantees the !! holds within this
                // composition. ContentScale.Fit keeps the whole slide visible inside the
                // full-screen box.
                Image(
                    bitmap = currentBitmap.value!!.asImageBitmap(),
                    contentDescription = "Slide page ${currentPageIndex.intValue + 1}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = "Unable to render slide deck.",
                    color = MaterialTheme.colorScheme.onBackground
                )
            }

            // Toggleable Top Bar
            AnimatedVisibility(
                visible = showTopControls,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // A partly transparent bar over the slide. Because it sits in the same Box, it
                // covers the top of the image rather than pushing it down.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Slate900.copy(alpha = 0.88f)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // Left: Close Button
                        IconButton(onClick = onClose, modifier = Modifier.size(42.dp)) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close slides viewer",
                                tint = Color.White,
                                modifier = Modifier.size(24.dp)
                            )
                        }

                        // Center: Artifact / Chapter Title
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = chapter.title,
                                style = MaterialTheme.typography.titleSmall,
                                color = Color.White,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Shows the 1-based index over the real page count. It reads "Slide 1
                            // / 1" until loading sets totalPages.
                            Text(
                                text = "Slide ${currentPageIndex.intValue + 1} / ${totalPages.intValue}",
                                style = MaterialTheme.typography.labelSmall,
                                color = EmeraldPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        // Right: Clipboard Copy Button
                        IconButton(
                            onClick = {
                                copySlideToClipboard(
                                    context = context,
                                    bitmap = currentBitmap.value,
                                    chapterNumber = chapter.chapterNumber,
                                    page = currentPageIndex.intValue + 1
                                )
                            },
                            modifier = Modifier.size(42.dp)
                        ) {
                            // The copy click passes the 1-based page. If the bitmap is still null,
                            // copySlideToClipboard shows the loading toast instead.
                            Icon(
                                imageVector = Icons.Default.ContentCopy,
                                contentDescription = "Copy slide to clipboard",
                                tint = Color.White,
                                modifier = Modifier.size(22.dp)
                            )
                        }
                    }
                }
            }

            // Left Arrow (Overlay)
            AnimatedVisibility(
                visible = showTopControls && currentPageIndex.intValue > 0,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 12.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Shown only when the controls are visible and a previous page exists. The click
                // itself passes index - 1 without a check and relies on goToPage clamping.
                Surface(
                    onClick = {
                        goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue - 1)
                    },
                    modifier = Modifier.size(44.dp),
                    shape = androidx.compose.foundation.shape.CircleShape,
                    color = Slate800.copy(alpha = 0.75f)
                ) {
                    Icon(
                        imageVector = Icons.Default.NavigateBefore,
                        contentDescription = "Previous Slide",
                        tint = Color.White,
                        modifier = Modifier.padding(6.dp)
                    )
                }
            }

            // Right Arrow (Overlay)
            AnimatedVisibility(
                visible = showTopControls && currentPageIndex.intValue < totalPages.intValue - 1,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 12.dp),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Mirrors the left arrow and is hidden on the last page. On a single-page deck
                // both arrows stay hidden.
                Surface(
                    onClick = {
                        goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue + 1)
                    },
                    modifier = Modifier.size(44.dp),
                    shape = androidx.compose.foundation.shape.CircleShape,
                    color = Slate800.copy(alpha = 0.75f)
                ) {
                    Icon(
                        imageVector = Icons.Default.NavigateNext,
                        contentDescription = "Next Slide",
                        tint = Color.White,
                        modifier = Modifier.padding(6.dp)
                    )
                }
            }
        }
    } else {
        // ---- PORTRAIT VIEW ----
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Column {
                            // The portrait title repeats the landscape header content in a
                            // standard app bar, which is always visible.
                            Text(
                                text = chapter.title,
                                style = MaterialTheme.typography.titleSmall,
                                color = Color.White,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Text(
                                text = "Slide ${currentPageIndex.intValue + 1} / ${totalPages.intValue}",
                                style = MaterialTheme.typography.labelSmall,
                                color = EmeraldPrimary
                            )
                        }
                    },
                    navigationIcon = {
                        IconButton(onClick = onClose) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Close slides viewer",
                                tint = Color.White
                            )
                        }
                    },
                    actions = {
                        IconButton(
                            onClick = {
                                copySlideToClipboard(
                                    context = context,
                                    bitmap = currentBitmap.value,
                                    chapterNumber = chapter.chapterNumber,
                                    page = currentPageIndex.intValue + 1
                                )
                            }
                        ) {
                            Icon(
                                imageVector = Icons.Default.ContentCopy,
                                contentDescription = "Copy slide to clipboard",
                                tint = Color.White
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Slate900)
                )
            },
            bottomBar = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Slate900)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Disabling at the first page keeps the button from issuing a clamped call to
                    // the same page.
                    IconButton(
                        onClick = {
                            goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue - 1)
                        },
                        enabled = currentPageIndex.intValue > 0
                    ) {
                        Icon(
                            imageVector = Icons.Default.NavigateBefore,
                            contentDescription = "Previous Slide",
                            tint = Color.White
                        )
                    }
                    // Same 1-based counter as the title, shown again beside the navigation
                    // buttons.
                    Text(
                        text = "${currentPageIndex.intValue + 1} / ${totalPages.intValue}",
                        color = Color.White
                    )
                    // Disabled on the last page. With a one-page deck, both buttons are disabled.
                    IconButton(
                        onClick = {
                            goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue + 1)
                        },
                        enabled = currentPageIndex.intValue < totalPages.intValue - 1
                    ) {
                        Icon(
                            imageVector = Icons.Default.NavigateNext,
                            contentDescription = "Next Slide",
                            tint = Color.White
                        )
                    }
                }
            },
            containerColor = Slate900
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(Slate900)
                    .pointerInput(Unit) {
                        // Portrait taps only navigate. The middle half does nothing because the
                        // portrait bars cannot be hidden.
                        detectTapGestures { offset ->
                            val w = size.width
                            if (offset.x < w * 0.25f) {
                                // Left Tap -> Previous
                                if (currentPageIndex.intValue > 0) {
                                    goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue - 1)
                                }
                            } else if (offset.x > w * 0.75f) {
                                // Right Tap -> Next
                                if (currentPageIndex.intValue < totalPages.intValue - 1) {
                                    goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue + 1)
                                }
                            }
                        }
                    }
                    .pointerInput(Unit) {
                        var totalDragX = 0f
                        // Same 50px swipe threshold as landscape. A left swipe (negative total)
                        // moves forward.
                        detectHorizontalDragGestures(
                            onDragStart = { totalDragX = 0f },
                            onDragEnd = {
                                if (totalDragX < -50f) {
                                    // Swipe Left -> Next
                                    if (currentPageIndex.intValue < totalPages.intValue - 1) {
                                        goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue + 1)
                                    }
                                } else if (totalDragX > 50f) {
                                    // Swipe Right -> Previous
                                    if (currentPageIndex.intValue > 0) {
                                        goToPage(repository, artifact, chapter, totalPages, currentPageIndex, currentBitmap, renderer, currentPageIndex.intValue - 1)
                                    }
                                }
                            },
                            onHorizontalDrag = { change, dragAmount ->
                                totalDragX += dragAmount
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                if (isLoading.value) {
                    // The spinner shows inside the Scaffold padding, so the app bar and bottom bar
                    // stay usable while the deck loads.
                    CircularProgressIndicator(color = EmeraldPrimary)
                } else if (currentBitmap.value != null) {
                    // Fills the width with 16dp padding and keeps the aspect ratio. A wide slide
                    // therefore sits centered with empty space above and below.
                    Image(
                        bitmap = currentBitmap.value!!.asImageBitmap(),
                        contentDescription = "Slide page ${currentPageIndex.intValue + 1}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    Text(
                        text = "Unable to render slide deck.",
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }
            }
        }
    }
}

/**
 * Moves to a page, clamping to [0, totalPages - 1]. It saves the new position at once, then
 * renders the page synchronously on the calling thread into currentBitmap. It does nothing when
 * the clamped target is the current page and a bitmap already exists. Example: on page 0 of 10,
 * asking for -1 clamps to 0 and returns without saving. If the bitmap is null, the same call still
 * saves and re-renders.
 */
private fun goToPage(
    repository: PlaybackRepository,
    artifact: Artifact,
    chapter: Chapter,
    totalPages: MutableState<Int>,
    currentPageIndex: MutableState<Int>,
    currentBitmap: MutableState<Bitmap?>,
    renderer: MutableState<PdfRenderer?>,
    page: Int
) {
    // totalPages of 0 or 1 makes the upper bound 0 after coerceAtLeast, so every request lands on
    // page 0.
    val targetPage = page.coerceIn(0, (totalPages.value - 1).coerceAtLeast(0))
    // The null-bitmap case lets a call to the current page retry rendering, for example after a
    // first render produced nothing.
    if (targetPage != currentPageIndex.value || currentBitmap.value == null) {
        // The index updates even when the renderer is null. The counter can therefore move while
        // the screen keeps showing the error text.
        currentPageIndex.value = targetPage
        
        // Save page position
        repository.saveSlidePosition(
            audioId = artifact.id,
            chapterNumber = chapter.chapterNumber,
            chapterTitle = "Chapter ${chapter.chapterNumber}: ${chapter.title} (${artifact.title})",
            page = targetPage,
            totalPages = totalPages.value
        )

        // Render the page if a deck is open
        renderer.value?.let { r ->
            renderPdfPage(r, targetPage) { bmp ->
                currentBitmap.value = bmp
            }
        }
    }
}

/**
 * Renders one page at twice its PDF size and hands the bitmap to onRendered. An out-of-range index
 * returns without calling the callback, so callers keep their previous bitmap.
 */
private fun renderPdfPage(
    renderer: PdfRenderer,
    pageIndex: Int,
    onRendered: (Bitmap) -> Unit
) {
    // Checked against the renderer's own page count, so the result does not depend on how callers
    // clamped.
    if (pageIndex < 0 || pageIndex >= renderer.pageCount) return
    
    // PdfRenderer allows only one open page at a time. Opening another before this one is closed
    // throws IllegalStateException.
    val page = renderer.openPage(pageIndex)
    // Render at twice the page size for sharper slides
    val bitmap = Bitmap.createBitmap(
        page.width * 2,
        page.height * 2,
        Bitmap.Config.ARGB_8888
    )
    // Null clip and transform scale the whole page to fill the bitmap. Page sizes are in PDF
    // points, so a 1280x720 point page becomes a 2560x1440 bitmap. The bitmap is not filled
    // beforehand, so any area the render leaves unpainted stays transparent.
    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
    // The page is closed before the callback, so the next openPage call is allowed even if the
    // callback triggers more work.
    page.close()
    
    // Runs on the caller's thread: the IO dispatcher during loading, and the UI thread from
    // goToPage.
    onRendered(bitmap)
}
