package org.fenveto.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private const val ONBOARDING_PAGES = 3

/** The app's root: MainActivity renders it inside the chosen colour scheme. */
@Composable
fun Fenveto(dark: Boolean, toggleTheme: (Boolean) -> Unit, followSystem: () -> Unit) {
    var exploring by rememberSaveable { mutableStateOf(false) }
    if (!exploring) Onboarding(onExplore = { exploring = true }, onSignIn = {})
    else Library()
}

@Composable
private fun Library() {
    LazyColumn(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding(),
        contentPadding = PaddingValues(20.dp),
    ) {
        item(content = ComposableSingletons.MainActivityKt.`lambda$-1734492704`)
    }
}

/** The first screen: the brand mark, then the Boss AI and Peers pages; a tap on the mark or a dot turns them. */
@Composable
private fun Onboarding(onExplore: () -> Unit, onSignIn: () -> Unit) {
    var page by rememberSaveable { mutableIntStateOf(0) }
    Column(
        Modifier.fillMaxSize().background(forest).safeDrawingPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Box(
            Modifier.size(150.dp).background(paper, CircleShape).clickable { page = (page + 1) % ONBOARDING_PAGES },
            contentAlignment = Alignment.Center,
        ) {
            AnimatedContent(page, label = "onboarding", content = ComposableSingletons.MainActivityKt.`lambda$150185015`)
        }
        Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            repeat(ONBOARDING_PAGES) {
                Box(Modifier.size(8.dp).background(if (it == page) lime else Color.White.copy(alpha = 0.35f), CircleShape).clickable { page = it })
            }
        }
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onExplore,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E6B55)),
            content = ComposableSingletons.MainActivityKt.`lambda$-1508145070`,
        )
        TextButton(onClick = onSignIn, content = ComposableSingletons.MainActivityKt.`lambda$-2142782437`)
    }
}
