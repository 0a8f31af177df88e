package com.dradalin.ui.core.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.core.dimens.dp48
import com.dradalin.ui.theme.ClerkMaterialTheme

/**
 * An image loaded from [imageUrl] (coil), clipped to the theme's shape; [isImageLoaded] hears
 * whether it loaded. With [requiresGradientBackground] a soft gradient shows behind it (and while
 * it loads).
 */
@Composable
fun AvatarImage(
  imageUrl: String?,
  contentDescription: String?,
  isImageLoaded: ((Boolean) -> Unit)?,
  requiresGradientBackground: Boolean,
  modifier: Modifier = Modifier.size(dp48),
) {
  val background =
    if (requiresGradientBackground)
      Modifier.background(
        Brush.verticalGradient(listOf(ClerkMaterialTheme.colors.muted, ClerkMaterialTheme.colors.background))
      )
    else Modifier
  AsyncImage(
    model = imageUrl,
    contentDescription = contentDescription,
    modifier = modifier.clip(ClerkMaterialTheme.shape).then(background),
    contentScale = ContentScale.Crop,
    onSuccess = { isImageLoaded?.invoke(true) },
    onError = { isImageLoaded?.invoke(false) },
  )
}

/** The organization's logo from [logoUrl], no taller than the theme's logoMaxHeight; nothing without a URL. */
@Composable
fun OrganizationLogo(clerkTheme: ClerkTheme?, logoUrl: String?) {
  if (logoUrl.isNullOrBlank()) return
  ClerkMaterialTheme(clerkTheme) {
    AsyncImage(
      model = logoUrl,
      contentDescription = null,
      modifier = Modifier.heightIn(max = ClerkMaterialTheme.design.logoMaxHeight),
      contentScale = ContentScale.Fit,
    )
  }
}
