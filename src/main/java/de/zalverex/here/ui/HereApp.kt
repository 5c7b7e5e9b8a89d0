/*
 * Builds the app's root UI: it picks a light or dark colour scheme, routes the user through
 * onboarding, login or the tabbed main area, and shows a splash, snackbar notices and a
 * password-recovery dialog on top. HereApp reads flags from HereViewModel (onboardingDone,
 * session, account, notice, recoveryRequested) to choose what to show, and screens act only by
 * calling model methods, so state changes in the model drive the next recomposition. Once the user
 * is past onboarding and login, MainNavigation hosts a NavHost whose routes all share the same
 * model. Login screens and the recovery dialog wrap their actions in rememberTask so that buttons
 * stay disabled while a call runs.
 */
package de.zalverex.here.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import de.zalverex.here.HereViewModel

/**
 * Light scheme. surfaceTint is transparent, so Material 3 elevated surfaces get no tonal overlay
 * and keep their listed container colours.
 */
private val light = lightColorScheme(
    primary = Color(0xFF151515),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE6E6E6),
    onPrimaryContainer = Color(0xFF151515),
    secondary = Color(0xFF555555),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8E8E8),
    onSecondaryContainer = Color(0xFF151515),
    tertiary = Color(0xFF606060),
    tertiaryContainer = Color(0xFFF0F0F0),
    onTertiaryContainer = Color(0xFF151515),
    background = Color.White,
    surface = Color.White,
    surfaceVariant = Color(0xFFF4F4F4),
    onSurfaceVariant = Color(0xFF606060),
    surfaceTint = Color.Transparent,
    outline = Color(0xFF8A8A8A),
    outlineVariant = Color(0xFFDDDDDD),
    surfaceContainer = Color(0xFFF2F2F2),
    surfaceContainerHigh = Color(0xFFECECEC),
    surfaceContainerHighest = Color(0xFFE4E4E4),
    surfaceContainerLow = Color(0xFFF6F6F6),
    surfaceContainerLowest = Color.White,
)

/**
 * Dark counterpart of the scheme above. It also uses a transparent surfaceTint, and HereApp picks
 * between the two from isSystemInDarkTheme on every recomposition.
 */
private val dark = darkColorScheme(
    primary = Color(0xFFF1F1F1),
    onPrimary = Color(0xFF101010),
    primaryContainer = Color(0xFF353535),
    onPrimaryContainer = Color(0xFFF1F1F1),
    secondary = Color(0xFFBBBBBB),
    onSecondary = Color(0xFF101010),
    secondaryContainer = Color(0xFF353535),
    onSecondaryContainer = Color(0xFFF1F1F1),
    tertiary = Color(0xFFBBBBBB),
    tertiaryContainer = Color(0xFF303030),
    onTertiaryContainer = Color(0xFFF1F1F1),
    background = Color(0xFF101010),
    surface = Color(0xFF101010),
    surfaceVariant = Color(0xFF252525),
    onSurfaceVariant = Color(0xFFBBBBBB),
    surfaceTint = Color.Transparent,
    outline = Color(0xFF808080),
    outlineVariant = Color(0xFF383838),
    surfaceContainer = Color(0xFF202020),
    surfaceContainerHigh = Color(0xFF282828),
    surfaceContainerHighest = Color(0xFF333333),
    surfaceContainerLow = Color(0xFF1C1C1C),
    surfaceContainerLowest = Color(0xFF0C0C0C),
)

/**
 * Root composable. The theme, the snackbar host, the screen gate, the splash overlay and the
 * recovery dialog all sit inside one MaterialTheme, so every screen uses the same colour scheme.
 */
@Composable
fun HereApp(model: HereViewModel) {
    // rememberSaveable keeps the splash from playing again after a configuration change or process
    // restore. The splash still plays again on a fresh start.
    var splashComplete by rememberSaveable { mutableStateOf(false) }
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) dark else light) {
        val host = remember { SnackbarHostState() }
        // Keyed on the notice, so each new text restarts the effect. clearNotice runs only after
        // showSnackbar returns, so the notice stays set while it is on screen, and the null that
        // follows restarts the effect with nothing to do. If a new notice arrives mid-display, the
        // old effect is cancelled before it clears anything.
        LaunchedEffect(model.notice) { model.notice?.let { host.showSnackbar(it); model.clearNotice() } }
        Scaffold(
            snackbarHost = { HereSnackbar(host) },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
        ) { inset ->
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(inset)) {
                // The order of the checks matters: onboarding comes before everything else, and
                // the main area needs both a session and an account. A session with no account
                // therefore still lands on LoginScreen, which is called without onDone here.
                when { !model.onboardingDone -> Onboarding(model); model.session == null || model.account == null -> LoginScreen(model); else -> MainNavigation(model) }
                // Declared after the screen, so it draws over the screen inside the same Box. The
                // screen underneath is already composed while the splash fades out over 500 ms.
                AnimatedVisibility(!splashComplete, exit = fadeOut(tween(500))) { Splash { splashComplete = true } }
            }
        }
        // The dialog waits for the splash to finish, so a recovery request is never shown under
        // the splash overlay.
        if (splashComplete && model.recoveryRequested) {
            // This state lives inside the if block, so it leaves composition when the dialog
            // closes, and a later request starts with an empty field.
            var value by rememberSaveable { mutableStateOf("") }
            val auth = rememberTask(model)
            AlertDialog(
                onDismissRequest = { model.recoveryRequested = false },
                title = { Text("Neues Passwort festlegen") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Explains that the recovery code is good for this one password change
                        // only.
                        Text(
                            "Der Code erlaubt nur diese Änderung und endet automatisch.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // secure = true is passed to Field for the password input.
                        Field("Neues Passwort", value, { value = it }, secure = true)
                        // Only a hint: nothing here checks the rules before
                        // completePasswordRecovery is called, so any rejection has to come from
                        // the model.
                        Text("Mindestens acht Zeichen, Groß- und Kleinbuchstabe sowie Zahl.")
                    }
                },
                confirmButton = {
                    Button(
                        onClick = {
                            auth.run {
                                // The dialog does not close itself after saving. It stays open
                                // until recoveryRequested becomes false, which here happens only
                                // through dismissal or the "Später" button.
                                model.completePasswordRecovery(value)
                            }
                        },
                        enabled = !auth.busy,
                    ) { Text(if (auth.busy) "Wird gespeichert…" else "Speichern") }
                },
                dismissButton = { TextButton({ model.recoveryRequested = false }) { Text("Später") } },
            )
        }
    }
}

/**
 * Three-page intro. The local step (0 to 2) indexes titles and texts in parallel, so both lists
 * must keep exactly three entries to match repeat(3) and the step == 2 check.
 */
@Composable
private fun Onboarding(model: HereViewModel) {
    // Saved across configuration changes, so rotating the screen does not send the user back to
    // the first page.
    var step by rememberSaveable { mutableIntStateOf(0) }
    val titles = listOf("Was passiert hier?", "Nur jetzt. Nur hier.", "Nähe, nicht Position.")
    val texts = listOf("Sieh, was Menschen direkt um dich herum posten.", "Keine Follower. Keine Likes. Beiträge verschwinden nach kurzer Zeit.", "Andere sehen nur ein grobes Gebiet. Dein genauer Standort wird im Feed niemals angezeigt.")
    val ink = MaterialTheme.colorScheme.onSurface
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(22.dp)) {
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(280.dp), contentAlignment = Alignment.Center) {
            // Three concentric rings, fading towards the outside.
            Canvas(Modifier.fillMaxSize()) { for (index in 1..3) { drawCircle(ink.copy(alpha = 0.06f * (4 - index)), size.minDimension * (index * 0.115f + 0.12f), center) } }
            if (step == 0) {
                Wordmark()
            } else {
                // Step 1 shows a timer icon and step 2 a location pin. The null content
                // description makes screen readers skip the icon.
                Icon(if (step == 1) Icons.Outlined.Timer else Icons.Outlined.LocationOn, null, Modifier.size(68.dp))
            }
        }
        Text(titles[step], style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(texts[step], color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Page dots: the current step is fully opaque and the others use alpha 0.18.
            repeat(3) { index -> Box(Modifier.size(8.dp).background(ink.copy(alpha = if (index == step) 1f else 0.18f), CircleShape)) }
        }
        Spacer(Modifier.weight(1f))
        // Only the last page calls into the model. Earlier taps just advance the local step, so
        // leaving onboarding depends on finishOnboarding.
        PrimaryButton(if (step == 2) "Los geht’s" else "Weiter") { if (step == 2) model.finishOnboarding() else step += 1 }
    }
}

/**
 * Used both as the root gate with onDone null and as the "login" route, where onDone pops the back
 * stack. The same local state handles login, signup, email-code confirmation and password reset.
 */
@Composable
fun LoginScreen(model: HereViewModel, onDone: (() -> Unit)? = null) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var signup by rememberSaveable { mutableStateOf(false) }
    var pendingEmail by rememberSaveable { mutableStateOf<String?>(null) }
    // Tells completeEmailCode whether the code confirms a signup or a reset. It is set on every
    // path that sets pendingEmail.
    var emailCodePurpose by rememberSaveable { mutableStateOf("signup") }
    var emailCode by rememberSaveable { mutableStateOf("") }
    // Plain remember, so a configuration change empties the set until the LaunchedEffect below
    // fetches it again.
    var providers by remember { mutableStateOf(setOf<String>()) }
    val auth = rememberTask(model)
    val context = LocalContext.current
    // Social sign-in buttons stay hidden when the provider list cannot be loaded.
    LaunchedEffect(Unit) { try { providers = model.repository.providers() } catch (e: Exception) { } }
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 520.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(30.dp))
        Wordmark()
        // The heading follows the same precedence as the body: a pending code screen wins over the
        // signup/login mode.
        Heading(if (pendingEmail != null) "Prüfe dein Postfach." else if (signup) "Dein Konto bei HERE" else "Schön, dass du hier bist.", "In deiner Nähe. Für diesen Moment.")
        if (pendingEmail == null) {
            Field("E-Mail-Adresse", email, { email = it }, emailKeyboard = true)
            Field("Passwort", password, { password = it }, secure = true)
            PrimaryButton(
                text = when {
                    auth.busy -> "Einen Moment …"
                    signup -> "Konto erstellen"
                    else -> "Anmelden"
                },
                enabled = !auth.busy,
            ) {
                // The condition-only when means login runs only in login mode. A false result from
                // login leaves the form as it is.
                auth.run {
                    when {
                        signup -> {
                            // A non-null result is the address awaiting a code and switches the
                            // screen to code entry. null returns to login mode with the email and
                            // password kept.
                            val pending = model.signup(email, password)
                            if (pending != null) {
                                pendingEmail = pending
                                emailCodePurpose = "signup"
                                emailCode = ""
                                // Clearing here means a signup confirmation passes an empty
                                // password to completeEmailCode. After a reset request, the
                                // password field keeps whatever was typed and is passed along.
                                password = ""
                            } else {
                                signup = false
                            }
                        }

                        model.login(email, password) -> onDone?.invoke()
                    }
                }
            }
            TextButton(onClick = { signup = !signup }, modifier = Modifier.align(Alignment.CenterHorizontally), enabled = !auth.busy) {
                Text(if (signup) "Ich habe bereits ein Konto" else "Neues Konto erstellen")
            }
            // Offered only in login mode. The pending address is trimmed, but the address given to
            // requestPasswordReset is not.
            if (!signup) TextButton(onClick = { auth.run { if (model.requestPasswordReset(email)) { emailCodePurpose = "reset"; pendingEmail = email.trim() } } }, enabled = !auth.busy) { Text("Passwort vergessen?") }
        }
        // The address is captured from pendingEmail, so confirming uses the address that started
        // the flow even if the email field changes later.
        pendingEmail?.let { address ->
            CardBlock {
                Field("Bestätigungscode", emailCode, { emailCode = it })
                PrimaryButton(if (auth.busy) "Einen Moment …" else "Bestätigen", enabled = !auth.busy) {
                    auth.run {
                        if (model.completeEmailCode(address, emailCode, emailCodePurpose, password)) {
                            pendingEmail = null
                            emailCode = ""
                            password = ""
                            onDone?.invoke()
                        }
                    }
                }
                // Returns to the form but keeps emailCodePurpose. Both flows set it again before
                // showing this card, so a stale value is not reused.
                TextButton({ pendingEmail = null; emailCode = "" }) { Text("Zurück") }
            }
        }
        // Resends always use the "signup" purpose and need only an '@' in the raw field text. For
        // example, "a@b" enables the button.
        if (!signup && pendingEmail == null) TextButton(onClick = { auth.run { model.resendEmailCode(email, "signup") } }, enabled = !auth.busy && email.contains('@')) { Text("Bestätigungscode erneut senden") }
        // A provider button appears only if its id is in the fetched set, so an empty or failed
        // fetch hides both buttons.
        listOf("google" to "Mit Google fortfahren", "discord" to "Mit Discord fortfahren").filter { pendingEmail == null && it.first in providers }.forEach { (id, label) ->
            OutlinedButton({ auth.run { model.loginWithProvider(id, context) } }, Modifier.fillMaxWidth(), enabled = !auth.busy) { Text(label) }
        }
        // Hidden once an account exists. MainNavigation runs only with an account, so its "login"
        // route never shows the guest option.
        if (model.account == null && pendingEmail == null) {
            HorizontalDivider()
            OutlinedButton(onClick = { auth.run { guestLogin(model) } }, modifier = Modifier.fillMaxWidth(), enabled = !auth.busy) { Text("Ohne Registrierung fortfahren") }
            Text("Dein Gastprofil bleibt auf diesem Gerät erhalten. Du kannst es später mit einer E-Mail-Adresse sichern.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Cancel appears only when there is a caller to return to.
        onDone?.let { TextButton(it) { Text("Abbrechen") } }
    }
}

/**
 * Signed-in shell: a top bar, a bottom tab bar for the five top-level routes, and a NavHost. It
 * also runs the data reload and invite redirects, which are driven by model state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainNavigation(model: HereViewModel) {
    val nav = rememberNavController()
    // Falls back to "nearby" before the back stack has an entry, which matches the start
    // destination.
    val current = nav.currentBackStackEntryAsState().value?.destination?.route ?: "nearby"
    val topTabs = listOf("nearby", "activity", "clans", "friends", "settings")
    val labels = listOf("Nearby", "Aktivität", "Clans", "Freunde", "Profil")
    val icons = listOf(Icons.Outlined.NearMe, Icons.Outlined.Schedule, Icons.Outlined.EmojiEvents, Icons.Outlined.PeopleOutline, Icons.Outlined.Tune)
    val lifecycle = LocalLifecycleOwner.current
    // Restarted when the session version, location or radius changes. repeatOnLifecycle runs
    // loadAll(true) each time the screen reaches STARTED and cancels it when stopped, so returning
    // from the background reloads as well.
    LaunchedEffect(model.sessionVersion, model.location, model.radius) { lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { model.loadAll(true) } }
    // Navigates only if the user is not already on the target, to avoid stacking duplicates. For
    // "friend", the invite screen also counts as being there. A null or unknown kind does nothing,
    // and current is the value read when the effect started.
    LaunchedEffect(model.pendingInvite) { when (model.pendingInvite?.kind) { "friend" -> if (current !in listOf("friends", "friend-invite")) nav.navigate("friends"); "invite" -> if (current != "affiliate") nav.navigate("affiliate"); "clan" -> if (current != "clans") nav.navigate("clans") } }
    // MainTitle, MainNavigationIcon and MainTabIcon return composable lambdas that are called at
    // once. The bottom bar exists only on top-level tabs. Tab taps pop to the start destination
    // with saveState and restoreState, so each tab keeps its own stack, and launchSingleTop stops
    // repeat taps from adding copies.
    Scaffold(
        topBar = { TopAppBar(title = { MainTitle(topTabs, current, model)() }, navigationIcon = { MainNavigationIcon(topTabs, current, nav)() }) },
        bottomBar = { if (current in topTabs) NavigationBar { topTabs.forEachIndexed { index, route -> NavigationBarItem(selected = current == route, onClick = { nav.navigate(route) { popUpTo(nav.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true } }, icon = { MainTabIcon(icons, index, labels)() }, label = { Text(labels[index]) }) } } },
    ) { inset ->
        NavHost(nav, startDestination = "nearby", modifier = Modifier.padding(inset)) {
            // Route objects are rebuilt on each composition and called with the back stack entry
            // as the receiver's invoke. Nearby and activity differ only in the boolean.
            composable("nearby") { with(FeedRoute(model, nav, false)) { invoke(it) } }
            composable("activity") { with(FeedRoute(model, nav, true)) { invoke(it) } }
            composable("compose") { with(ComposerRoute(model, nav)) { invoke(it) } }
            composable("post") { with(PostRoute(model, nav)) { invoke(it) } }
            composable("clans") { with(ClansRoute(model)) { invoke(it) } }
            composable("friends") { with(FriendsRoute(model, nav)) { invoke(it) } }
            composable("friend-invite") { FriendInviteScreen(model) }
            composable("chat") { with(ChatRoute(model, nav)) { invoke(it) } }
            // SecurityRouteContent returns a function that is called with this destination's
            // animation scope and entry.
            composable("security") { SecurityRouteContent(model)(this, it) }
            composable("progress") { ProgressSection(model) }
            // Settings receives a navigate callback, so any route string it passes must exist in
            // this graph.
            composable("settings") { SettingsScreen(model) { route -> nav.navigate(route) } }
            // Leaving the login screen, whether confirmed or cancelled, pops back to the previous
            // route.
            composable("login") { LoginScreen(model) { nav.popBackStack() } }
            composable("support") { SupportScreen(model) }
            composable("affiliate") { AffiliateScreen(model) }
        }
    }
}

/**
 * Shared empty state for detail routes opened without a selection. The caller decides what back
 * does.
 */
@Composable
internal fun MissingSelection(back: () -> Unit) = EmptyState("Bitte erneut öffnen", "Wähle den Eintrag in der Übersicht erneut aus.") { TextButton(back) { Text("Zurück") } }
