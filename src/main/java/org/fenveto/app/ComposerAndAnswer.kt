/*
 * Provides two composables for a question-and-answer screen: a text input that grows with its
 * content and reports a send from the keyboard, and an answer view that renders Markdown with
 * tables and LaTeX math in a platform TextView. The input is fully controlled, so the caller owns
 * the string and receives each edit through onValueChange. The answer view builds a Markwon
 * renderer, creates the TextView through a factory, and on each update passes the text through
 * normalizeMath before rendering it.
 */
package org.fenveto.app

import android.content.Context
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import io.noties.markwon.Markwon
import io.noties.markwon.ext.latex.JLatexMathPlugin
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin

/**
 * Basic multi-line text field with a placeholder; the IME send action triggers [onSend].
 *
 * Its height grows with the content between 44dp and 150dp.
 */
@Composable
internal fun BasicComposer(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    enabled: Boolean,
) {
    // singleLine is false, but ImeAction.Send asks the keyboard for a send key, which calls
    // onSend.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp, max = 150.dp),
        textStyle = MaterialTheme.typography.bodyLarge.copy(
            color = MaterialTheme.colorScheme.onSurface,
            lineHeight = 25.sp,
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = {
            onSend()
        }),
        singleLine = false,
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // The placeholder shows only while the value is empty, and it is drawn beneath
                // inner() at the same top-start corner.
                if (value.isEmpty()) {
                    Text(
                        text = "Ask a question…",
                        fontSize = 16.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                inner()
            }
        },
    )
}

/**
 * Renders Markdown answer text, including tables and inline LaTeX, inside a TextView hosted in
 * Compose.
 */
@Composable
fun NativeAnswer(
    text: String,
    modifier: Modifier = Modifier,
    selectable: Boolean = true,
) {
    val context = LocalContext.current
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    // Keyed on context and text color because the math theme bakes the color in, so a theme change
    // rebuilds the renderer. The math size is 16sp in pixels; for example, a scaledDensity of 2.0
    // gives 32px.
    val markwon = remember(context, textColor) {
        Markwon.builder(context)
            .usePlugin(TablePlugin.create(context))
            .usePlugin(MarkwonInlineParserPlugin.create())
            .usePlugin(
                JLatexMathPlugin.create(
                    context.resources.displayMetrics.scaledDensity * 16f,
                ) { builder ->
                    builder.inlinesEnabled(true)
                    builder.theme().textColor(textColor)
                }
            )
            .build()
    }
    
    // The factory runs only when AndroidView first creates the view, and onUpdate overwrites its
    // fixed text color with the theme color.
    val textViewFactory = remember(selectable) {
        { ctx: Context ->
            TextView(ctx).apply {
                textSize = 16f
                typeface = ResourcesCompat.getFont(ctx, R.font.hanken_grotesk)
                setTextColor(android.graphics.Color.rgb(0x1e, 0x30, 0x29))
                setLineSpacing(8f, 1.15f)
                setTextIsSelectable(selectable)
                setPadding(0, 0, 0, 0)
            }
        }
    }
    
    // Keyed on every captured value so the callback always renders the current text and settings.
    val onUpdate = remember(text, selectable, textColor, markwon) {
        { tv: TextView ->
            tv.setTextColor(textColor)
            tv.setTextIsSelectable(selectable)
            markwon.setMarkdown(tv, normalizeMath(text))
            
            // These run after setMarkdown, so they override any link handling it installs. When
            // selectable is true, only setTextIsSelectable above changes these properties.
            if (!selectable) {
                // Disable all interaction with the text view (link clicks, focus, long clicks)
                tv.movementMethod = null
                tv.isClickable = false
                tv.isLongClickable = false
                tv.isFocusable = false
                tv.isFocusableInTouchMode = false
            }
        }
    }
    
    AndroidView(
        factory = textViewFactory,
        modifier = modifier,
        update = onUpdate
    )
}
