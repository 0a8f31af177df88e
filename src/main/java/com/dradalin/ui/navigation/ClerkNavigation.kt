package com.dradalin.ui.navigation

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation3.runtime.NavEntryDecorator
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator

/** The decorators of the SDK's navigation displays: each entry keeps its saved state while on the stack. */
@Composable
fun rememberClerkNavEntryDecorators(): List<NavEntryDecorator<NavKey>> = listOf(rememberSaveableStateHolderNavEntryDecorator())

/** A new screen slides in from the end while the one it covers slides out to the start. */
fun clerkNavigationForwardTransition(): ContentTransform = slideInHorizontally { it } togetherWith slideOutHorizontally { -it }

/** Going back: the screen below slides in from the start while the top one leaves to the end. */
fun clerkNavigationPopTransition(): ContentTransform = slideInHorizontally { -it } togetherWith slideOutHorizontally { it }

/**
 * Gives the view models of [content] their own store, cleared when the SDK view leaves the
 * screen, so a view shown again starts afresh rather than with the host's old ones.
 */
@Composable
fun ClerkViewModelStoreScope(content: @Composable () -> Unit) {
    val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
}
