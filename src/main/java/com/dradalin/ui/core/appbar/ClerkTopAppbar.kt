package com.dradalin.ui.core.appbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dradalin.api.Clerk
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.R
import com.dradalin.ui.core.avatar.AvatarImage
import com.dradalin.ui.core.avatar.OrganizationLogo
import com.dradalin.ui.core.composition.LocalClerkLogoContent
import com.dradalin.ui.core.dimens.dp12
import com.dradalin.ui.core.dimens.dp48
import com.dradalin.ui.core.dimens.dp6
import com.dradalin.ui.core.dimens.dp68
import com.dradalin.ui.core.dimens.dp8
import com.dradalin.ui.core.extensions.withMediumWeight
import com.dradalin.ui.navigation.LocalClerkHostBackAction
import com.dradalin.ui.theme.ClerkMaterialTheme
import com.dradalin.ui.theme.rememberClerkTheme
import com.dradalin.ui.theme.withLogoMaxHeight

/**
 * A reusable top app bar component for Clerk UI.
 *
 * @param modifier applied to the bar after it fills the available width.
 * @param onBackPressed called when the user presses the back button
 * @param hasLogo if true, the top app bar shows the organization logo.
 * @param hasBackButton if true, shows a back button on the start of the top app bar.
 * @param usesHostBackAction uses the host provided back action.
 * @param title The title to display. With trailing content, this takes precedence over the logo.
 * @param backgroundColor the background of the bar; defaults to the theme's muted color.
 * @param clerkTheme the theme applied to the bar.
 * @param logoUrl the url of the organization logo.
 * @param contentPadding The padding to apply to the content of the top app bar.
 * @param trailingContent optional trailing content. When provided, it replaces the fixed tap target and keeps
 *   it at the end of the bar. The title, or the logo if there is no title, stays centered between the back
 *   button and the trailing content.
 */
@Composable
internal fun ClerkTopAppBar(
  onBackPressed: () -> Unit,
  modifier: Modifier = Modifier,
  hasLogo: Boolean = true,
  hasBackButton: Boolean = true,
  usesHostBackAction: Boolean = false,
  title: String? = null,
  backgroundColor: Color? = null,
  clerkTheme: ClerkTheme? = null,
  logoUrl: String? = Clerk.organizationLogoUrl,
  contentPadding: PaddingValues = PaddingValues(),
  trailingContent: (@Composable () -> Unit)? = null,
) {
  val backAction =
    resolveBackAction(
      hasBackButton = hasBackButton,
      usesHostBackAction = usesHostBackAction,
      onBackPressed = onBackPressed,
      hostBackAction = LocalClerkHostBackAction.current,
    )
  // The back button's visibility comes from the resolved action rather than from hasBackButton
  // alone.
  val showBackButton = backAction != null
  ClerkMaterialTheme(clerkTheme = clerkTheme) {
    val containerColor = backgroundColor ?: ClerkMaterialTheme.colors.muted
    // fillMaxWidth comes before the caller's modifier, and the background comes after it. The
    // container color therefore covers whatever size the caller's modifier produces.
    Box(
      modifier =
        Modifier.fillMaxWidth()
          .then(modifier)
          .background(containerColor),
    ) {
      // Draw a background behind the top app bar for the statusbar
      Spacer(
        modifier =
          Modifier.fillMaxWidth()
            .background(containerColor)
            .windowInsetsTopHeight(WindowInsets.statusBars)
      )
      // Status bar inset padding comes first, so contentPadding and the dp8 vertical padding are
      // measured below the status bar area that the Spacer paints.
      Row(
        modifier =
          Modifier.fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(contentPadding)
            .padding(vertical = dp8),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        val clerkLogoContent = LocalClerkLogoContent.current
        val logoContent: (@Composable () -> Unit)? =
          if (hasLogo) {
            // A logo provided through LocalClerkLogoContent takes precedence over the organization
            // logo. hasLogo = false hides both.
            clerkLogoContent ?: { OrganizationLogo(clerkTheme = clerkTheme, logoUrl = logoUrl) }
          } else {
            null
          }

        // Trailing content switches to fixed-width side slots. Without it, weighted spacers and an
        // invisible mirror button do the centering.
        if (trailingContent != null) {
          // BackButton draws only when showBackButton is true, which means backAction is non-null.
          // The onBackPressed fallback only satisfies the non-null parameter type.
          TopBarWithTrailingContent(
            hasBackButton = showBackButton,
            onBackPressed = backAction ?: onBackPressed,
            title = title,
            logoContent = logoContent,
            trailingContent = trailingContent,
          )
        } else {
          TopBarWithLogo(
            hasBackButton = showBackButton,
            onBackPressed = backAction ?: onBackPressed,
            title = title,
            logoContent = logoContent,
          )
        }
      }
    }
  }
}

@Composable
private fun RowScope.TopBarWithTrailingContent(
  hasBackButton: Boolean,
  onBackPressed: () -> Unit,
  title: String?,
  logoContent: (@Composable () -> Unit)?,
  trailingContent: @Composable () -> Unit,
) {
  // The start slot is dp68 + dp12 wide and the end slot is dp68 + dp6 plus the trailing dp6
  // spacer, so both sides reserve the same width and the weighted middle box stays centered. The
  // slot is kept even when no back button is drawn.
  Box(
    modifier = Modifier.size(dp68 + dp12, dp48),
    contentAlignment = Alignment.CenterStart,
  ) {
    BackButton(hasBackButton = hasBackButton, onBackPressed = onBackPressed)
  }

  // A title replaces the logo here, while the layout without trailing content draws both side by
  // side.
  Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
    if (title != null) {
      TopBarTitle(title)
    } else {
      logoContent?.invoke()
    }
  }

  // Trailing content is pinned to the end of a fixed slot, so its own width does not shift the
  // centered title or logo.
  Box(
    modifier = Modifier.size(dp68 + dp6, dp48),
    contentAlignment = Alignment.CenterEnd,
  ) {
    trailingContent()
  }

  Spacer(modifier = Modifier.width(dp6))
}

@Composable
private fun RowScope.TopBarWithLogo(
  hasBackButton: Boolean,
  onBackPressed: () -> Unit,
  title: String?,
  logoContent: (@Composable () -> Unit)?,
) {
  BackButton(hasBackButton = hasBackButton, onBackPressed = onBackPressed)
  // Weighted spacers keep the title and logo centered horizontally.
  Spacer(modifier = Modifier.weight(1f))
  TopBarTitle(title)
  logoContent?.invoke()
  Spacer(modifier = Modifier.weight(1f))
  // The mirror button is added only when a back button is present. Without one, both ends are
  // empty and the weighted spacers alone keep the content centered.
  if (hasBackButton) {
    IconButton(onClick = {}) {
      // Empty view. Invisible. Keeps the logo centered no matter what.
    }
  }
}

/**
 * Draws nothing when hasBackButton is false. Callers that need the space kept must reserve it
 * themselves.
 */
@Composable
private fun BackButton(hasBackButton: Boolean, onBackPressed: () -> Unit) {
  if (hasBackButton) {
    IconButton(onClick = onBackPressed) {
      Icon(
        contentDescription = "Clerk back button",
        painter = painterResource(id = R.drawable.ic_chevron_left),
        tint = ClerkMaterialTheme.colors.foreground,
      )
    }
  }
}

@Composable
private fun TopBarTitle(title: String?) {
  // A null title renders nothing, so callers can pass it through unchecked.
  if (title != null) {
    Text(
      text = title,
      color = ClerkMaterialTheme.colors.foreground,
      style = ClerkMaterialTheme.typography.titleLarge.withMediumWeight(),
    )
  }
}

@Preview
@Composable
private fun PreviewClerkTopAppBar() {
  ClerkMaterialTheme {
    Column {
      ClerkTopAppBar(onBackPressed = {})
      ClerkTopAppBar(onBackPressed = {}, hasLogo = false)
      ClerkTopAppBar(onBackPressed = {}, hasLogo = true, hasBackButton = false)
    }
  }
}

@Preview
@Composable
private fun PreviewLogoMaxHeightOverride() {
  ClerkMaterialTheme {
    val clerkTheme = rememberClerkTheme().withLogoMaxHeight(32.dp)
    Column {
      ClerkTopAppBar(onBackPressed = {}, clerkTheme = clerkTheme)
      ClerkTopAppBar(
        onBackPressed = {},
        hasLogo = true,
        hasBackButton = false,
        clerkTheme = clerkTheme,
      )
    }
  }
}

@Preview
@Composable
private fun PreviewCustomLogo() {
  ClerkMaterialTheme {
    CompositionLocalProvider(
      LocalClerkLogoContent provides {
        AvatarImage(
          imageUrl = "https://i.imgur.com/uyU6gR9.jpeg",
          contentDescription = "Test",
          isImageLoaded = null,
          requiresGradientBackground = false,
        )
      }
    ) {
      Column { ClerkTopAppBar(onBackPressed = {}) }
    }
  }
}

@Preview
@Composable
private fun PreviewTitle() {
  ClerkMaterialTheme {
    Column {
      ClerkTopAppBar(onBackPressed = {}, title = "Sign in to your account")
      ClerkTopAppBar(onBackPressed = {}, title = "Sign in to your account", hasBackButton = false)
    }
  }
}

@Preview
@Composable
private fun PreviewTrailingContent() {
  ClerkMaterialTheme {
    Column {
      ClerkTopAppBar(
        onBackPressed = {},
        trailingContent = {
          IconButton(onClick = {}) {
            Icon(
              contentDescription = "Clerk sign out button",
              painter = painterResource(id = R.drawable.ic_sign_out),
              tint = ClerkMaterialTheme.colors.foreground,
            )
          }
        },
      )
      ClerkTopAppBar(
        onBackPressed = {},
        hasBackButton = false,
        title = "Welcome to Acme Corp",
        trailingContent = {
          IconButton(onClick = {}) {
            Icon(
              contentDescription = "Clerk sign out button",
              painter = painterResource(id = R.drawable.ic_sign_out),
              tint = ClerkMaterialTheme.colors.foreground,
            )
          }
        },
      )
    }
  }
}
