/*
 * Holds the app's navigation as a back stack of Screen values in a snapshot list and renders the
 * last entry, wrapping tab entries in a Scaffold with the bottom bar. Every route changes that one
 * list: go, back, signedIn, signOut, open and the billing-link listener all push, pop or replace
 * entries. Saved and recent materials are read from shared preferences once and written back in
 * full after each change. Accepting the agreement writes synchronously, and a failed write keeps a
 * retry dialog open. A reconnect counter is handed down through LocalReconnects so network loads
 * run again.
 */
package org.fenveto.app

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.LocalLibrary
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material3.Button
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.util.Consumer
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradalin.api.Clerk
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * The mark's tap advances the page modulo this count and the dot row draws this many dots; with 3
 * pages, a tap on page 2 goes back to 0.
 */
private const val ONBOARDING_PAGES = 3

/** The tabs of the bottom bar, in the order of the indexes `navigate` takes (ProfessionalChat.kt). */
private val TABS: List<Pair<String, ImageVector>> = listOf(
    "Today" to Icons.Outlined.Today,
    "Library" to Icons.Outlined.LocalLibrary,
    "Boss AI" to Icons.Outlined.AutoAwesome,
    "Peers" to Icons.Outlined.Groups,
    "Your space" to Icons.Outlined.PersonOutline,
)
/**
 * Position of "Library" in TABS, used wherever the onboarding is replaced (Explore, sign-in, the
 * billing link).
 */
private const val TAB_LIBRARY = 1

/** Where the root is. The back stack holds these; Back pops one. */
private sealed interface Screen {
    data object Onboarding : Screen
    /**
     * An index into TABS; go keeps at most one Tab per index in the stack.
     */
    data class Tab(val index: Int) : Screen
    /**
     * Carries the material itself, so popping back to this entry shows the same material again.
     */
    data class Reader(val material: Material) : Screen
    data object Focus : Screen
    /**
     * Objects and data classes compare by value, which the stack.last() == checks below rely on.
     */
    data object SignIn : Screen
    /** The account agreement, once after a user's first sign-in. */
    data object Consent : Screen
    /** The `fenveto://billing` link (the reader's "Manage membership"): `NativeBillingScreen(back)`. */
    data object Billing : Screen
    /** "Share a material": `ShareMaterialScreen(back)`. */
    data object Upload : Screen
    /** The "Your account" icon: `AccountProfileScreen`. */
    data object Account : Screen
    data object Notifications : Screen
    data object Settings : Screen
    data object GiftCards : Screen
    data object PdfWorkshop : Screen
    /** The profile setup wizard, after a first sign-in without a profile. */
    data object Setup : Screen
}

/** The app's root: MainActivity renders it inside the chosen colour scheme. */
@Composable
fun Fenveto(dark: Boolean, toggleTheme: (Boolean) -> Unit, followSystem: () -> Unit) {
    // Needed for the shared preferences below.
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("fenveto-native", Context.MODE_PRIVATE) }
    val user by Clerk.userFlow.collectAsState()
    // The stack starts on the onboarding. back never removes its last entry, and signOut refills
    // it right after clearing it, so stack.last() always has an entry.
    val stack = remember { mutableStateListOf<Screen>(Screen.Onboarding) }
    // Read on every recomposition, so a push or pop anywhere in this function changes which screen
    // is shown.
    val current = stack.last()

    // For example, with [Tab(1), Tab(0), Focus], go(Tab(1)) removes the old Tab(1) and gives
    // [Tab(0), Focus, Tab(1)].
    fun go(screen: Screen) {
        // A tab appears once in the stack, so Back walks the tabs in the order they were last seen.
        if (screen is Screen.Tab) stack.removeAll { it is Screen.Tab && it.index == screen.index }
        stack += screen
    }
    // Keeps the root entry; at size 1 the BackHandler below is off, so the system handles Back
    // itself.
    fun back() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    val navigate: (Int) -> Unit = { go(Screen.Tab(it)) }
    val signIn: () -> Unit = { go(Screen.SignIn) }
    val scope = rememberCoroutineScope()
    // Shared by signedIn (profile check), Account and Setup.
    val hub: StudyHubViewModel = viewModel()
    // Ends the session and returns to the onboarding.
    val signOut: () -> Unit = {
        scope.launch { Clerk.signOut() }
        stack.clear()
        stack += Screen.Onboarding
    }
    // True when writing the agreement failed; while true, the dialog at the end of this function
    // is shown.
    var consentUnsaved by remember { mutableStateOf(false) }
    // Built from the collected user on each recomposition, so acceptConsent stores the flag for
    // whoever is signed in when it is tapped.
    val consentKey = "account-consent:${user?.id}"
    // The order matters. back pops SignIn, an onboarding left on top becomes the Library tab, and
    // Consent is pushed if the flag is unset. Then, if loadProfile returns null, Setup is inserted
    // just below any Consent on top. For example, [Tab(1), Consent] gives [Tab(1), Setup,
    // Consent], so the agreement shows first and the wizard after it. A failing load counts as
    // false, so no wizard is added.
    val signedIn: () -> Unit = {
        // Back where the user was; from the onboarding, on into the library.
        back()
        if (stack.last() == Screen.Onboarding) stack[stack.lastIndex] = Screen.Tab(TAB_LIBRARY)
        if (!prefs.getBoolean("account-consent:${Clerk.session?.user?.id}", false)) stack += Screen.Consent
        // Without a profile, on through the setup wizard once the agreement is done.
        scope.launch { if (runCatching { hub.loadProfile() == null }.getOrDefault(false)) stack.add(stack.indexOfLast { it != Screen.Consent } + 1, Screen.Setup) }
    }
    // commit writes synchronously and returns false on failure. Consent is popped only after a
    // successful write; otherwise it stays, and the dialog's Retry calls this again.
    val acceptConsent: () -> Unit = {
        consentUnsaved = !prefs.edit().putBoolean(consentKey, true).commit()
        if (!consentUnsaved) back()
    }
    // A new ChatState for each user id, so a different account starts with an empty chat.
    val chat = remember(user?.id) { ChatState() }
    // Set by the peers screen; it hides the bottom bar only on tab 3.
    var peerChatOpen by remember { mutableStateOf(false) }

    // Saved for later: kept by id in the app's preferences as Material.json().
    var saved by remember { mutableStateOf(readMaterials(prefs.getString("saved", null))) }
    // Stored under "recent", newest first, at most ten entries (see open).
    var recent by remember { mutableStateOf(readMaterials(prefs.getString("recent", null))) }
    // Toggles by id: a saved material is removed, anything else is appended. The lambda is
    // remembered without keys but reads the delegated state when it runs, so it always sees the
    // current list.
    val save: (Material) -> Unit = remember {
        { material ->
            saved = if (saved.any { it.id == material.id }) saved.filterNot { it.id == material.id } else saved + material
            // apply writes the whole list in the background.
            prefs.edit().putString("saved", writeMaterials(saved)).apply()
        }
    }
    val open: (Material) -> Unit = remember {
        { material ->
            recent = (listOf(material) + recent.filterNot { it.id == material.id }).take(10)
            prefs.edit().putString("recent", writeMaterials(recent)).apply()
            // Pushed directly rather than through go, so opening one material twice stacks two
            // Reader entries.
            stack += Screen.Reader(material)
        }
    }
    // Saved settings (the study goal) reach the focus timer when Settings closes.
    var settingsRevision by remember { mutableIntStateOf(0) }
    // Keyed by user id and by the revision that Settings' Back bumps (see the Settings branch).
    val focus = rememberNativeFocus(user?.id, settingsRevision)
    // Back online, what the screens load from the network loads again (LocalReconnects).
    var reconnects by remember { mutableIntStateOf(0) }

    // fenveto://billing opens billing, on a cold start (the launching intent) and on a new intent.
    val activity = LocalActivity.current as? ComponentActivity
    // Keyed by the activity, so a new activity instance adds its own listener and the old one is
    // removed on dispose.
    DisposableEffect(activity) {
        // The top-of-stack check stops repeated billing links from stacking several Billing
        // screens.
        val billing = Consumer<Intent> { intent ->
            if (intent.data?.scheme == "fenveto" && intent.data?.host == "billing" && stack.last() != Screen.Billing) {
                // Replaces rather than covers the onboarding, so Back from billing lands on the
                // Library.
                if (stack.last() == Screen.Onboarding) stack[stack.lastIndex] = Screen.Tab(TAB_LIBRARY)
                stack += Screen.Billing
            }
        }
        // Handles the link that launched the activity when this effect starts.
        activity?.intent?.let(billing::accept)
        activity?.addOnNewIntentListener(billing)
        onDispose { activity?.removeOnNewIntentListener(billing) }
    }
    // On only while there is something to pop.
    BackHandler(enabled = stack.size > 1) { back() }

    // Each reconnect bumps the counter that is provided to the screens just below.
    ConnectionStatus(onReconnect = { reconnects++ })
    // Each touch on the app counts as activity for the focus timer's idle window.
    val touches = Modifier.pointerInput(focus) { awaitPointerEventScope { while (true) { awaitPointerEvent(PointerEventPass.Initial); focus.touch() } } }
    // The touches modifier wraps every screen, so each touch on the app resets the focus idle
    // window.
    CompositionLocalProvider(LocalReconnects provides reconnects) { Box(touches) { when (val screen = current) {
        // Explore replaces the onboarding, so Back cannot return to it.
        Screen.Onboarding -> Onboarding(onExplore = { stack[stack.lastIndex] = Screen.Tab(TAB_LIBRARY) }, onSignIn = signIn)
        is Screen.Reader -> Reader(screen.material, back = ::back)
        Screen.Focus -> VerifiedFocusScreen(focus, signedIn = user != null, back = ::back)
        Screen.SignIn -> SignInScreen(onBack = ::back, onSignedIn = signedIn)
        // Backing out of the agreement signs out rather than just popping it.
        Screen.Consent -> NativeAccountConsent(onBack = signOut, onAccept = acceptConsent)
        Screen.Billing -> NativeBillingScreen(back = ::back)
        Screen.Upload -> ShareMaterialScreen(back = ::back)
        Screen.Account -> AccountProfileScreen(hub, back = ::back)
        // Finishing the wizard pops Setup, revealing whatever lies beneath.
        Screen.Setup -> ProfileSetupScreen(hub, onFinished = ::back)
        Screen.Notifications -> NativeNotifications(back = ::back)
        // Bumps the revision before popping, so the focus timer picks up the saved goal.
        Screen.Settings -> NativeSettingsScreen(back = { settingsRevision++; back() })
        Screen.GiftCards -> GiftCards(back = ::back)
        Screen.PdfWorkshop -> PdfWorkshop(back = ::back)
        is Screen.Tab -> Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = {
                // An open peer chat has the whole screen.
                if (!(screen.index == 3 && peerChatOpen)) NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    // A tap calls go through navigate, moving that tab to the top of the stack.
                    TABS.forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(
                            selected = index == screen.index,
                            onClick = { navigate(index) },
                            icon = { Icon(icon, null) },
                            label = { Text(label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Indexes 0–3 are matched explicitly; 4 ("Your space") and any other index fall to
                // else.
                when (screen.index) {
                    0 -> Today(
                        focus, signedIn = user != null, onFocus = { go(Screen.Focus) },
                        onAccount = { if (user == null) signIn() else go(Screen.Account) }, onNotifications = { go(Screen.Notifications) },
                    )
                    TAB_LIBRARY -> Library(saved, open, save, onShare = { go(Screen.Upload) })
                    // navigate lets the chat switch tabs through the same stack.
                    2 -> ProfessionalChat(userId = user?.id, chat = chat, scope = scope, signIn = signIn, navigate = navigate)
                    // Peers needs a session; signed out, it offers sign-in.
                    3 -> if (user == null) Slot("Peers", null) { Button(signIn, content = ComposableSingletons.MainActivityKt.signInToPeersLabel) }
                    else NativePeersScreen(back = ::back, onChatOpen = { peerChatOpen = it })
                    else -> YourSpace(
                        saved = saved, recent = recent, signedIn = user != null, dark = dark,
                        open = open, save = save, onFocus = { go(Screen.Focus) },
                        toggleTheme = toggleTheme, followSystem = followSystem, signIn = signIn, signOut = signOut,
                        onSettings = { go(Screen.Settings) }, onGiftCards = { go(Screen.GiftCards) }, onWorkshop = { go(Screen.PdfWorkshop) },
                    )
                }
            }
        }
    } } }

    // onDismissRequest does nothing, so the dialog closes only through Retry (which clears the
    // flag on success) or Sign out.
    if (consentUnsaved) AlertDialog(
        onDismissRequest = {},
        title = ComposableSingletons.MainActivityKt.saveAgreementTitle,
        confirmButton = { TextButton(acceptConsent, content = ComposableSingletons.MainActivityKt.retryLabel) },
        dismissButton = { TextButton({ consentUnsaved = false; signOut() }, content = ComposableSingletons.MainActivityKt.consentSignOutLabel) },
    )
}

/** How often the device has come back online: effects that load from the network take it as a key. */
internal val LocalReconnects = compositionLocalOf { 0 }

/**
 * A null preference reads as "[]". If any element fails to parse, the whole list comes back empty,
 * not partly read.
 */
private fun readMaterials(json: String?): List<Material> = runCatching {
    val array = JSONArray(json ?: "[]")
    List(array.length()) { Material.from(array.getJSONObject(it)) }
}.getOrDefault(emptyList())

/**
 * Written in list order, so readMaterials restores the same order.
 */
private fun writeMaterials(materials: List<Material>): String = JSONArray().apply { materials.forEach { put(it.json()) } }.toString()

/** The points balance, read from the account, for the gift cards screen. */
@Composable
private fun GiftCards(back: () -> Unit) {
    var points by remember { mutableIntStateOf(0) }
    // A counter used only as a key: refreshBalance bumps it to rerun the load below.
    var balance by remember { mutableIntStateOf(0) }
    // Also reruns after a reconnect. On failure the previous points stay; a missing points field
    // gives 0.
    LaunchedEffect(balance, LocalReconnects.current) { points = runCatching { StudyApi.call("me").getJSONObject("student").optInt("points") }.getOrDefault(points) }
    NativeGiftCashout(points = points, back = back, refreshBalance = { balance++ })
}

/** A plain screen: its title, Back where there is one, and what the caller adds. */
@Composable
private fun Slot(title: String, back: (() -> Unit)?, content: @Composable () -> Unit = {}) {
    // safeDrawingPadding keeps the content clear of the system bars.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).safeDrawingPadding().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Shown only when a back action is given; the signed-out Peers slot passes null.
        if (back != null) IconButton(back) { nativeIcon("arrow-left") }
        Text(title, fontFamily = WebsiteDisplay, fontSize = 32.sp)
        content()
    }
}

/** The first screen: the brand mark, then the Boss AI and Peers pages; a tap on the mark or a dot turns them. */
@Composable
private fun Onboarding(onExplore: () -> Unit, onSignIn: () -> Unit) {
    // Saveable, so the page survives configuration changes.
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
            AnimatedContent(page, label = "onboarding", content = ComposableSingletons.MainActivityKt.onboardingPageIcon)
        }
        Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            repeat(ONBOARDING_PAGES) {
                // The current page's dot is lime; tapping a dot jumps to that page.
                Box(Modifier.size(8.dp).background(if (it == page) lime else Color.White.copy(alpha = 0.35f), CircleShape).clickable { page = it })
            }
        }
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onExplore,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E6B55)),
            content = ComposableSingletons.MainActivityKt.exploreLibraryLabel,
        )
        TextButton(onClick = onSignIn, content = ComposableSingletons.MainActivityKt.alreadyHaveAccountLabel)
    }
}
