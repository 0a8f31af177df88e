package org.fenveto.app

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Shows the PDF's pages as a vertical scrolling list when continuous is true, otherwise as a
 * horizontal pager. It reports the page being viewed through onPage and follows outside changes to
 * page. Pages are zero-based, and the start and animation targets are clamped to 0..count-1.
 */
@Composable
fun ReaderPages(
    file: File,
    count: Int,
    page: Int,
    onPage: (Int) -> Unit,
    continuous: Boolean,
    title: String,
) {
    // Returning with no pages also keeps count - 1 from going negative, because coerceIn throws
    // when its maximum is below its minimum.
    if (count < 1) return
    // Page aspect ratios; falls back to 0.7 for every page if the PDF can't be read.
    val ratios = produceState<List<Float>?>(null, file, count) {
        // The ratios are read on the IO dispatcher once per file and count. Until they arrive,
        // value is null and a centered spinner is returned instead of the pages.
        value = withContext(Dispatchers.IO) {
            runCatching {
                // Pages are opened and closed one after another because PdfRenderer allows only
                // one open page at a time. A page 600 wide and 800 high gives 0.75.
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd)
                    .use { r -> (0 until count).map { i -> r.openPage(i).use { it.width.toFloat() / it.height } } } }
            }.getOrDefault(List(count) { 0.7f })
        }
    }.value ?: return Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
    // Lets the collectors below call the newest onPage without restarting their LaunchedEffect
    // when the caller passes a new lambda.
    val latestOnPage by rememberUpdatedState(onPage)

    // The item occupying the largest part of the viewport.
    fun LazyListState.visiblePage(): Int = layoutInfo.visibleItemsInfo.maxByOrNull { item ->
        (minOf(item.offset + item.size, layoutInfo.viewportEndOffset) -
            maxOf(item.offset, layoutInfo.viewportStartOffset)).coerceAtLeast(0)
    }?.index ?: page

    // For visiblePage, take a viewport of 0..1000. An item at offset -300 with size 900 shows 600
    // px, and the next at 612 shows 388, so the first index wins. With nothing visible, page is
    // returned.
    if (continuous) {
        val list = rememberLazyListState(page.coerceIn(0, count - 1))
        // distinctUntilChanged reports each change of the dominant item once rather than on every
        // scroll frame.
        LaunchedEffect(list) { snapshotFlow { list.visiblePage() }.distinctUntilChanged().collect { latestOnPage(it) } }
        // Re-runs for each new page. It skips when the list already shows that page or is
        // scrolling, so a page reported from scrolling does not animate back and a fling is not
        // interrupted.
        LaunchedEffect(page) { if (list.visiblePage() != page && !list.isScrollInProgress) list.animateScrollToItem(page.coerceIn(0, count - 1)) }
        LazyColumn(Modifier.fillMaxSize(), list, PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys are page indices, so each ReaderPage keeps its bitmap and zoom when items move.
            // ratios[it] reserves the page height before the bitmap loads.
            items((0 until count).toList(), key = { it }, contentType = { null }) { ReaderPage(file, it, title, ratios[it]) }
        }
    } else {
        val pager = rememberPagerState(page.coerceIn(0, count - 1)) { count }
        // settledPage changes only once a swipe ends, so pages passed mid-swipe are not reported.
        LaunchedEffect(pager) { snapshotFlow { pager.settledPage }.distinctUntilChanged().collect { latestOnPage(it) } }
        LaunchedEffect(page) { if (pager.currentPage != page && !pager.isScrollInProgress) pager.animateScrollToPage(page.coerceIn(0, count - 1)) }
        HorizontalPager(pager, Modifier.fillMaxSize(), pageSpacing = 12.dp) {
            // The vertical scroll lets a page taller than the screen be read inside one pager
            // page.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp), Arrangement.Center) {
                ReaderPage(file, it, title, ratios[it])
            }
        }
    }
}

/**
 * Renders one zero-based page into a bitmap and shows it with pinch zoom and pan. While loading or
 * after a failure, it shows a placeholder sized by aspect.
 */
@Composable
internal fun ReaderPage(file: File, number: Int, title: String, aspect: Float) {
    val image = remember(file, number) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(file, number) { mutableStateOf(false) }
    // Incrementing retry re-keys the render effect below so it runs again.
    val retry = remember { mutableIntStateOf(0) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val panX = remember { mutableFloatStateOf(0f) }
    val panY = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(file, number, retry.intValue) {
        failed.value = false
        try {
            // Cancellation is rethrown so leaving the composition stops the render. Any other
            // exception marks the page failed.
            image.value = withContext(Dispatchers.IO) {
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd -> PdfRenderer(fd).use { renderer ->
                    renderer.openPage(number).use {
                        // Render with the longer side at 1500 px on a white background.
                        val scale = 1500f / max(it.width, it.height)
                        // A 612 by 792 page gives a scale of 1500/792 ≈ 1.894 and a 1159 by 1500
                        // bitmap. coerceAtLeast(1) keeps a tiny page from producing a zero
                        // dimension.
                        Bitmap.createBitmap((it.width * scale).toInt().coerceAtLeast(1), (it.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                            .apply { eraseColor(android.graphics.Color.WHITE); it.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
                    }
                } }
            }
        } catch (e: Exception) { if (e is CancellationException) throw e; failed.value = true }
    }
    // Each gesture multiplies the zoom, which is clamped to 1..4, so pinching 2x and then 3x stops
    // at 4.
    image.value?.let { bitmap ->
        val state = rememberTransformableState { z, p, _ ->
            zoom.floatValue = (zoom.floatValue * z).coerceIn(1f, 4f)
            // Pan accumulates only while zoomed. Returning to 1x snaps the translation to zero so
            // the page is not left offset.
            panX.floatValue = if (zoom.floatValue > 1f) panX.floatValue + p.x else 0f
            panY.floatValue = if (zoom.floatValue > 1f) panY.floatValue + p.y else 0f
        }
        // graphicsLayer applies zoom and pan at draw time, so the layout keeps the bitmap's
        // aspect. canPan lets unzoomed drags reach the list or pager.
        Image(bitmap.asImageBitmap(), "$title, page ${number + 1}. Pinch to zoom.", Modifier.fillMaxWidth()
            .aspectRatio(bitmap.width.toFloat() / bitmap.height)
            .transformable(state, canPan = { zoom.floatValue > 1f })
            .graphicsLayer(scaleX = zoom.floatValue, scaleY = zoom.floatValue, translationX = panX.floatValue, translationY = panY.floatValue))
    } ?: Box(Modifier.fillMaxWidth().aspectRatio(aspect), Alignment.Center) {
        // Tapping retry clears failed on the next run, so the spinner shows again while the page
        // re-renders.
        if (failed.value) TextButton({ retry.intValue++ }) { Text("Retry page ${number + 1}") } else CircularProgressIndicator()
    }
}
