/*
 * Lets the user pick PDFs and images, keeps their URIs as an ordered list without duplicates, and
 * on request combines them into one temporary PDF in the cache directory, which a create-document
 * picker then copies to a place the user chooses. The membership flag from StudyApi decides the
 * path: without it the export waits through a 30-second countdown and is capped at 15 pages.
 * combinePdfSources runs on the IO dispatcher, turns every PDF page or image into a bitmap and
 * passes each one to appendPage, which checks the cap through checkPageLimit and centres the
 * bitmap on an A4 page. The result state owns the current temporary file, which is deleted before
 * each rebuild and read by the save launcher.
 */
package org.fenveto.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PdfWorkshop(back: () -> Unit){
  // The lifecycle is captured so the export can check, after a build that may take long, whether
  // the screen is still at least started.
  val context=LocalContext.current;val scope=rememberCoroutineScope();val lifecycle=LocalLifecycleOwner.current.lifecycle
  // subscribed stays null until the membership check succeeds, so null means "unknown" rather than
  // "not paid".
  val pages=remember{mutableStateOf<List<Uri>>(emptyList())};val result=remember{mutableStateOf<File?>(null)};val busy=remember{mutableStateOf(false)};val countdown=remember{mutableIntStateOf(0)};val message=remember{mutableStateOf("")};val subscribed=remember{mutableStateOf<Boolean?>(null)}
  // This reruns whenever LocalReconnects.current changes. CancellationException is rethrown so
  // that leaving the screen cancels quietly. After a failure subscribed stays null, and the export
  // button repeats the call.
  LaunchedEffect(LocalReconnects.current){try{subscribed.value=StudyApi.call("membership").optBoolean("paid")}catch(e: Exception){if(e is CancellationException) throw e;message.value="Could not check your membership. Retry when exporting."}}
  // New picks are appended and distinct() keeps the first occurrence, so re-picking a file leaves
  // it where it was. The destination is null when the user cancels the save, and then nothing is
  // copied.
  val pick=rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()){uris->pages.value=(pages.value+uris).distinct();message.value=""};val save=rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")){destination->val created=result.value;if(destination!=null&&created!=null){busy.value=true;scope.launch{runCatching{context.contentResolver.openOutputStream(destination).use{output->requireNotNull(output);created.inputStream().use{it.copyTo(output)}};message.value="PDF saved to the location selected."}.onFailure{if(it is CancellationException) throw it;message.value="The PDF could not be saved. Try again."};busy.value=false}}}
  // Keyed on result.value, so the effect restarts each time a different file is held.
  DisposableEffect(result.value){PdfWorkshopFileDisposer(result.value)}
  // On export the list is read once before launching, so later edits do not change the build. The
  // steps are: fetch the membership if it is unknown; if not entitled, drop the old file and count
  // 30 down to 1 at one second per step; build with a limit of 15, or null for no cap; keep the
  // file and open the picker only while the screen is started, otherwise delete it at once.
  Scaffold(topBar={TopAppBar(title={},navigationIcon={TextButton(onClick=back){Text("Back")}})}){padding->LazyColumn(Modifier.fillMaxSize().padding(padding).consumeWindowInsets(padding),contentPadding=PaddingValues(20.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){item{Text("PDF Workshop",style=MaterialTheme.typography.headlineMedium);Text("Choose up to 15 pages, arrange them in the desired order, and save or share the PDF.")};item{OutlinedButton(onClick={pick.launch(arrayOf("application/pdf","image/*"))},enabled=!busy.value){Text("Select PDF files or images")}};items(pages.value.size,PdfWorkshopItemKey({_,uri->uri.toString()},pages.value),PdfWorkshopItemContentType(pages.value)){index->PdfPageRow(index,pages.value[index],pages.value,busy,pages)};item{if(subscribed.value==true)Text("SyllaPlus workspace · unlimited pages, direct export",color=MaterialTheme.colorScheme.primary)else if(subscribed.value==false)Text("Up to 15 pages per PDF. Export unlocks after a 30-second Fenveto promotion.");if(countdown.intValue>0)Text("SyllaPlus · More room for your study materials. Export unlocks in ${countdown.intValue}s.");if(message.value.isNotBlank())Text(message.value,color=MaterialTheme.colorScheme.primary);Button(onClick={val selected=pages.value;busy.value=true;message.value="";scope.launch{runCatching{var entitled=subscribed.value;if(entitled==null){entitled=StudyApi.call("membership").optBoolean("paid");subscribed.value=entitled};if(!entitled){result.value?.delete();result.value=null;for(remaining in 30 downTo 1){countdown.intValue=remaining;delay(1000)};countdown.intValue=0};result.value?.delete();result.value=null;val output=combinePdfSources(context,selected,if(entitled) null else 15);if(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)){result.value=output;save.launch("combined-document.pdf")}else output.delete()}.onFailure{if(it is CancellationException) throw it;message.value=it.message?:"The PDF could not be prepared. Reduce duplicate pages or remove damaged files."};busy.value=false}},Modifier.fillMaxWidth(),enabled=pages.value.isNotEmpty()&&!busy.value){Text(if(busy.value)"Preparing your PDF…" else "Build and save PDF")}}}}
}

/**
 * Null means no cap. Otherwise it throws once the count has already reached the limit: with a
 * limit of 15, a count of 15 rejects a sixteenth page.
 */
private fun checkPageLimit(pageLimit: Int?, pageCount: Int){
  if(pageLimit!=null&&pageCount>=pageLimit) throw IllegalStateException("This selection exceeds 15 pages. Remove a file or use SyllaPlus.")
}

/**
 * Returns the new page count, which equals the 1-based number of the page just added.
 */
private fun appendPage(document: PdfDocument, pageCount: Int, pageLimit: Int?, image: Bitmap): Int{
  checkPageLimit(pageLimit,pageCount)
  val sourceWidth=image.width
  val sourceHeight=image.height
  // A4 in PostScript points, turned sideways for landscape images.
  val landscape=sourceWidth>sourceHeight
  val pageWidth=if(landscape) 842 else 595
  val pageHeight=if(landscape) 595 else 842
  // Fits the whole image, enlarging small ones too. For example, a 3000×2000 image is landscape,
  // so the scale is min(842/3000, 595/2000) ≈ 0.2807. That draws 842×561 with left 0 and top
  // (595−561)/2 = 17.
  val scale=minOf(pageWidth.toFloat()/sourceWidth,pageHeight.toFloat()/sourceHeight)
  val drawWidth=(sourceWidth*scale).toInt()
  val drawHeight=(sourceHeight*scale).toInt()
  val left=(pageWidth-drawWidth)/2
  val top=(pageHeight-drawHeight)/2
  val pageNumber=pageCount+1
  val page=document.startPage(PdfDocument.PageInfo.Builder(pageWidth,pageHeight,pageNumber).create())
  try{
    page.canvas.drawColor(android.graphics.Color.WHITE)
    page.canvas.drawBitmap(image,null,Rect(left,top,left+drawWidth,top+drawHeight),null)
  }finally{document.finishPage(page)}
  return pageNumber
}

/**
 * Returns a temporary file that the caller must delete. On any failure the partial file is deleted
 * before the exception is rethrown.
 */
internal suspend fun combinePdfSources(context: Context, sources: List<Uri>, pageLimit: Int?): File =
  withContext(Dispatchers.IO){
    // The file is created before any work so the outer catch can always remove it.
    val output=File.createTempFile("workshop-",".pdf",context.cacheDir)
    val resolver=context.contentResolver
    try{
      val document=PdfDocument()
      try{
        var appendedPages=0
        sources.forEach{uri->
          coroutineContext.ensureActive()
          // Checked before each source so that a full document stops before another file is
          // opened.
          checkPageLimit(pageLimit,appendedPages)
          // A file counts as a PDF by its MIME type or a case-insensitive ".pdf" ending. Anything
          // else goes down the image path.
          if(resolver.getType(uri)=="application/pdf"||uri.toString().endsWith(".pdf",true)){
            // PdfRenderer reads from a file descriptor, so the content stream is first copied to a
            // local file, which is deleted in the finally block.
            val source=File.createTempFile("workshop-source-",".pdf",context.cacheDir)
            try{
              (resolver.openInputStream(uri)?:throw IllegalStateException("Could not read this PDF.")).use{input->source.outputStream().use{copy->input.copyTo(copy)}}
              ParcelFileDescriptor.open(source,ParcelFileDescriptor.MODE_READ_ONLY).use{fd->PdfRenderer(fd).use{renderer->
                if(pageLimit!=null&&renderer.pageCount>pageLimit-appendedPages) throw IllegalStateException("This selection exceeds 15 pages. Remove a file or use SyllaPlus.")
                for(pageIndex in 0 until renderer.pageCount){
                  coroutineContext.ensureActive()
                  renderer.openPage(pageIndex).use{page->
                    // Render so that the longer side is 1440 px.
                    val scale=1440f/maxOf(page.width,page.height)
                    // coerceAtLeast(1) keeps each bitmap dimension above zero for a very thin
                    // page.
                    val image=Bitmap.createBitmap((page.width*scale).toInt().coerceAtLeast(1),(page.height*scale).toInt().coerceAtLeast(1),Bitmap.Config.ARGB_8888)
                    // The bitmap is filled with white before rendering, so uncovered areas appear
                    // white. It is recycled even if appendPage throws.
                    try{image.eraseColor(android.graphics.Color.WHITE);page.render(image,null,null,PdfRenderer.Page.RENDER_MODE_FOR_PRINT);appendedPages=appendPage(document,appendedPages,pageLimit,image)}finally{image.recycle()}
                  }
                }
              }}
            }finally{source.delete()}
          } else {
            // A bounds-only decode reads the dimensions without allocating pixels.
            val options=BitmapFactory.Options().apply{inJustDecodeBounds=true}
            resolver.openInputStream(uri).use{BitmapFactory.decodeStream(it,null,options)}
            // Halve the decoded size until the longer side is at most 2000 px.
            var sampleSize=1
            // For example, for 6000×4000: 6000 > 2000 gives 2, 3000 > 2000 gives 4, and 1500
            // stops, so the sample size is 4.
            while(maxOf(options.outWidth,options.outHeight)/sampleSize>2000) sampleSize*=2
            // A second stream is opened because the first one was used up by the bounds decode. A
            // null bitmap means the format was not decodable.
            val image=resolver.openInputStream(uri).use{BitmapFactory.decodeStream(it,null,BitmapFactory.Options().apply{inSampleSize=sampleSize})}?: throw IllegalStateException("This image format could not be opened.")
            try{appendedPages=appendPage(document,appendedPages,pageLimit,image)}finally{image.recycle()}
          }
        }
        // Sources that all yield zero pages end here instead of writing an empty document.
        if(appendedPages<=0) throw IllegalStateException("The selected files contain no pages.")
        // The document must be written before close() in the finally block releases it.
        output.outputStream().use{document.writeTo(it)}
      }finally{document.close()}
      output
    }catch(e: Exception){output.delete();throw e}
  }
