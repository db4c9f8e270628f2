/*
 * Builds the app's whole Compose interface on one LazerGatewayController. LazerApp sets up the
 * theme, backdrop, navigation and overlay layers; LazerPages stacks the root page under any opened
 * playlist, settings, artist or about page, and each page reads the controller's state and calls
 * back into it for actions. Shared pieces reach the controller through LocalLazerController:
 * tapFeedback reads the haptics setting from it, and rememberArtwork reads the host that downloads
 * images. Decoded artwork and its seed colours are cached at file level, so every screen shares
 * them. The screen host supplies the system pickers and the USB audio controls used by the library
 * and settings pages.
 */
package dev.brivanix.lazer

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioFormat
import android.os.Build
import androidx.activity.compose.PredictiveBackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Shapes
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The controller the screens run on, for the shared pieces that take none (artwork, tap feedback).
 */
internal val LocalLazerController = staticCompositionLocalOf<LazerGatewayController?> { null }

/**
 * The app: the root pages under a bottom navigation bar (a side rail in landscape), the pages that
 * open over them, the background and the banner. Leaving the composition closes the controller.
 */
@Composable
internal fun LazerApp(controller: LazerGatewayController, screenHost: LazerScreenHost) {
    // Keyed on the controller: a new controller instance disposes the previous effect and starts
    // its own.
    DisposableEffect(controller) { ControllerDisposer(controller) }
    // Remembered per controller, so rail and bar items reuse one callback across recompositions.
    val selectDestination = remember(controller) { LazerAppContentSelectDestination(controller) }
    // The player screen (the cover) hides the pages while it is open; the scanner is a sheet.
    val coverOpen = remember { mutableStateOf(false) }
    // 0 means the cover is fully closed; the pages read the value lazily through hideProgress, so
    // its animation doesn't recompose them.
    val coverProgress = remember { Animatable(0f) }
    // Relaunches on every flip of coverOpen, which cancels an animation still running toward the
    // other state.
    LaunchedEffect(coverOpen.value) { animateCoverProgress(coverProgress, coverOpen.value) }
    val scannerOpen = remember { mutableStateOf(false) }
    // Remembered, so the rail, the home headline and the player layer all get the same lambda.
    val openScanner = remember { { scannerOpen.value = true } }
    CompositionLocalProvider(LocalLazerController provides controller) {
        LazerTheme(controller) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                Box(Modifier.fillMaxSize()) {
                    LazerBackdrop(controller)
                    BoxWithConstraints(Modifier.fillMaxSize()) {
                        // Only a strictly wider window picks the rail; a square window gets the
                        // portrait layout.
                        val landscape = maxWidth > maxHeight
                        // The pages are built once here and placed by either layout; header
                        // actions are off in landscape because the rail carries scan, listen
                        // together and settings there.
                        val pages = @Composable { modifier: Modifier ->
                            LazerPages(controller, screenHost, { coverProgress.value }, openScanner, !landscape, modifier)
                        }
                        if (landscape) {
                            Row(Modifier.fillMaxSize()) {
                                NavigationRail {
                                    LazerRootDestination.entries.forEach { destination ->
                                        NavigationRailItem(
                                            selected = controller.destination == destination,
                                            onClick = tapFeedback { selectDestination(destination) },
                                            icon = { Icon(rootDestinationIcon(destination), contentDescription = null) },
                                            label = { Text(destination.label) },
                                        )
                                    }
                                    // The weighted spacer pushes the three action buttons to the
                                    // bottom of the rail.
                                    Spacer(Modifier.weight(1f))
                                    IconButton(onClick = openScanner, content = LazerAppSlots.railScanIcon)
                                    IconButton(
                                        onClick = remember(controller) { LandscapeOpenListenTogether(controller) },
                                        content = LazerAppSlots.listenTogetherIcon,
                                    )
                                    IconButton(
                                        onClick = remember(controller) { LandscapeOpenSettings(controller) },
                                        content = LazerAppSlots.railSettingsIcon,
                                    )
                                }
                                // Weight 1 gives the pages all the width the rail leaves.
                                pages(Modifier.weight(1f).fillMaxHeight())
                            }
                        } else {
                            Column(Modifier.fillMaxSize()) {
                                // Weight 1 gives the pages all the height left above the
                                // navigation bar.
                                pages(Modifier.weight(1f).fillMaxWidth())
                                NavigationBar {
                                    LazerRootDestination.entries.forEach { destination ->
                                        NavigationBarItem(
                                            selected = controller.destination == destination,
                                            onClick = tapFeedback { selectDestination(destination) },
                                            icon = { Icon(rootDestinationIcon(destination), contentDescription = null) },
                                            label = { Text(destination.label) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The player bar and screen and the sheets (queue, comments, login, listen together,
                    // scanner), over the pages; the bar sits above the 80.dp navigation bar in portrait.
                    LazerPlayerLayer(controller, screenHost, coverOpen, coverProgress, scannerOpen)
                    LazerBanner(controller)
                    // The debug label appears only in builds marked debuggable.
                    if (LocalContext.current.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                        DebugLabel(Modifier.align(Alignment.TopEnd).padding(8.dp))
                    }
                }
            }
        }
    }
}

/**
 * An exhaustive when over the four destinations, so a new destination fails to compile until it is
 * given an icon.
 */
private fun rootDestinationIcon(destination: LazerRootDestination): ImageVector = when (destination) {
    LazerRootDestination.HOME -> Icons.Outlined.Home
    LazerRootDestination.SEARCH -> Icons.Outlined.Search
    LazerRootDestination.LIBRARY -> Icons.Outlined.LibraryMusic
    LazerRootDestination.ME -> Icons.Outlined.Person
}

/**
 * Monet colours from the system on API 31 and later when chosen; otherwise a scheme grown from the
 * palette's seed. The Lazer engine tints every surface with the seed and rounds shapes more.
 */
@Composable
private fun LazerTheme(controller: LazerGatewayController, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val dark = controller.isDark
    val lazer = controller.themeEngine == LazerThemeEngine.LAZER
    // The dynamic scheme needs API 31; on older systems the setting has no effect and the seed
    // scheme is used.
    val scheme = if (controller.useSystemMonetColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        val seed = controller.palette.seed
        val base = if (dark) darkColorScheme() else lightColorScheme()
        // In dark mode primary is the seed mixed with 35% white; in light mode it is the seed as
        // it is.
        val primary = if (dark) lerp(seed, Color.White, 0.35f) else seed
        // The share of seed mixed into surfaces: with the Lazer engine, background and surface
        // take 12%, surfaceVariant 24% and surfaceContainer 18%; otherwise 4%, 8% and 6%.
        val tint = if (lazer) 0.12f else 0.04f
        // Containers mix the seed toward the surface (70% and 80% surface), and their content
        // colour toward onSurface, so all these roles follow one seed.
        base.copy(
            primary = primary,
            onPrimary = if (dark) Color.Black else Color.White,
            primaryContainer = lerp(seed, base.surface, 0.7f),
            onPrimaryContainer = lerp(seed, base.onSurface, 0.6f),
            secondary = lerp(primary, base.onSurfaceVariant, 0.4f),
            secondaryContainer = lerp(seed, base.surface, 0.8f),
            background = lerp(base.background, seed, tint),
            surface = lerp(base.surface, seed, tint),
            surfaceVariant = lerp(base.surfaceVariant, seed, tint * 2),
            surfaceContainer = lerp(base.surfaceContainer, seed, tint * 1.5f),
        )
    }
    // Only the medium and large corners change; the other sizes keep the Material defaults.
    val shapes = if (lazer) Shapes(medium = RoundedCornerShape(20.dp), large = RoundedCornerShape(28.dp)) else Shapes()
    MaterialTheme(colorScheme = scheme, shapes = shapes, content = content)
}

/**
 * Seed colours keyed by artwork url and shared across recompositions; 32 is the size passed to the
 * cache.
 */
private val artworkSeeds = LazerArtworkSeedCache(32)

/**
 * The background behind the pages: the chosen image, or the playing track's artwork (drifting
 * slowly in the animated mode) under a wash of its seed colour, at the chosen alpha and blur.
 */
@Composable
private fun LazerBackdrop(controller: LazerGatewayController) {
    val mode = controller.backgroundMode
    // Artwork is fetched only in the two now-playing modes; the image mode has no url, which also
    // skips the seed wash below.
    val url = if (mode == LazerBackgroundMode.NOW_PLAYING_DYNAMIC || mode == LazerBackgroundMode.NOW_PLAYING_STATIC) {
        normalizedArtworkUrl(controller.player.snapshot.collectAsState().value.track?.coverUrl)
    } else {
        null
    }
    val artwork = rememberArtwork(url)
    val image = if (mode == LazerBackgroundMode.IMAGE) controller.backgroundImage else artwork
    // With no image (none chosen, nothing playing, or still loading) nothing is drawn, and the
    // themed background shows through.
    if (image == null) return
    val alpha = controller.backgroundAlpha
    // Intensity 0..1 maps to 0..40 dp, so 0.5 blurs by 20 dp; with blur off the radius is 0.
    val blur = if (controller.backgroundImageBlurEnabled) (controller.backgroundImageBlurIntensity * 40).dp else 0.dp
    // The animated mode scales the image from 1 to 1.15 over 12 s and back again, without end; the
    // other modes keep scale 1.
    val drift = if (mode == LazerBackgroundMode.NOW_PLAYING_DYNAMIC) {
        rememberInfiniteTransition("backdrop").animateFloat(
            1f, 1.15f, infiniteRepeatable(tween(12_000, easing = LazerMotionEasing), RepeatMode.Reverse), "drift",
        ).value
    } else {
        1f
    }
    Box(Modifier.fillMaxSize()) {
        if (url != null) {
            // Keyed on url and image, so the seed is worked out again only when the artwork
            // changes, and the cache skips even that for a url seen before.
            val seed = remember(url, image) {
                // Scaling to a single filtered pixel reduces the artwork to one blended colour,
                // which becomes the seed.
                artworkSeeds.get(url) ?: Color(Bitmap.createScaledBitmap(image.asAndroidBitmap(), 1, 1, true).getPixel(0, 0))
                    .also { artworkSeeds.put(url, it) }
            }
            // The wash fades from the seed at the backdrop alpha at the top to transparent at the
            // bottom.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(seed.copy(alpha = alpha), Color.Transparent))))
        }
        // Crop fills the screen; the drift scale is applied in a graphics layer, so it changes
        // drawing without new layout.
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = drift; scaleY = drift }.blur(blur),
            contentScale = ContentScale.Crop,
            alpha = alpha,
        )
    }
}

/**
 * The controller's message at the top of the screen; a tap dismisses it.
 */
@Composable
private fun BoxScope.LazerBanner(controller: LazerGatewayController) {
    // Nothing is drawn while there is no message; a tap sets it to null, which removes the banner
    // on the next composition.
    val message = controller.message ?: return
    Surface(
        modifier = Modifier.align(Alignment.TopCenter).padding(16.dp).tapClickable(Role.Button) { controller.message = null },
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
        shadowElevation = 6.dp,
    ) {
        Text(message, Modifier.padding(horizontal = 16.dp, vertical = 12.dp), color = MaterialTheme.colorScheme.inverseOnSurface)
    }
}

/**
 * The root page and the pages opened over it, the deepest on top. Back, or a back swipe that the
 * top page follows, closes the top page; while the cover shows, touches don't reach the pages.
 */
@Composable
private fun LazerPages(
    controller: LazerGatewayController,
    screenHost: LazerScreenHost,
    hideProgress: () -> Float,
    openScanner: () -> Unit,
    headerActions: Boolean,
    modifier: Modifier,
) {
    // The stack is rebuilt from the controller's state on every composition, and several pages can
    // be open at once, for example a playlist together with settings.
    val pages = buildList {
        add(LazerMainPage(LazerMainPageKind.ROOT))
        controller.activePlaylist?.let {
            add(LazerMainPage(LazerMainPageKind.PLAYLIST, playlist = it, tracks = controller.activePlaylistTracks, isLoading = controller.isPlaylistLoading))
        }
        if (controller.isSettingsVisible) add(LazerMainPage(LazerMainPageKind.SETTINGS))
        controller.activeArtist?.let {
            add(LazerMainPage(LazerMainPageKind.ARTIST, artist = it, tracks = controller.activeArtistTracks, isLoading = controller.isArtistLoading))
        }
        if (controller.isAboutVisible) add(LazerMainPage(LazerMainPageKind.ABOUT))
    }.sortedBy { it.kind.depth }
    // Never empty, because ROOT is always added.
    val top = pages.last()
    val layer = when (top.kind) {
        LazerMainPageKind.ROOT -> null
        LazerMainPageKind.PLAYLIST -> LazerBackLayer.PLAYLIST
        LazerMainPageKind.SETTINGS -> LazerBackLayer.SETTINGS
        LazerMainPageKind.ARTIST -> LazerBackLayer.ARTIST
        LazerMainPageKind.ABOUT -> LazerBackLayer.ABOUT
    }
    // The root page has no close; PLAYER and null share a no-op, and the back handler below is
    // disabled for null anyway.
    val close: () -> Unit = when (layer) {
        LazerBackLayer.ARTIST -> LazerAppContentCloseArtist(controller)
        LazerBackLayer.PLAYLIST -> LazerAppContentClosePlaylist(controller)
        LazerBackLayer.SETTINGS -> SettingsPageClose(controller)
        LazerBackLayer.ABOUT -> LazerAppContentCloseAbout(controller)
        LazerBackLayer.PLAYER, null -> ({})
    }
    // Progress 0..1 of a back swipe in flight and the edge it started from; together they move the
    // top page while the swipe lasts.
    var backProgress by remember { mutableFloatStateOf(0f) }
    var backEdge by remember { mutableStateOf(LazerSwipeEdge.Left) }
    // Disabled on the root page, so back there is not taken by this handler.
    PredictiveBackHandler(enabled = layer != null) { flow ->
        collectBackGesture(flow, close) { progress, edge -> backProgress = progress; backEdge = edge }
    }
    // Only the top page and, during a transition, the outgoing one are composed. A forward change
    // (the new top at least as deep) slides the new page in from the full width on the right while
    // the old one drifts a third of the width left; closing reverses this, all in 360 ms.
    AnimatedContent(
        targetState = top,
        modifier = modifier.pointerInput(Unit) { awaitEachGesture { behindPagesHideDrag(hideProgress) } },
        contentKey = LazerAppContentKey,
        transitionSpec = {
            val forward = targetState.kind.depth >= initialState.kind.depth
            val slide = tween<IntOffset>(360, easing = LazerMotionEasing)
            (slideInHorizontally(slide) { if (forward) it else -it / 3 } + fadeIn(tween(360))) togetherWith
                (slideOutHorizontally(slide) { if (forward) -it / 3 else it } + fadeOut(tween(360)))
        },
        label = "pages",
    ) { page ->
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                // Only the current top page follows the swipe; an outgoing page in a transition
                // stays put.
                val shift = if (page.kind == top.kind) backProgress else 0f
                // A fifth of the width at full progress: on a 1080 px page, progress 0.5 shifts
                // the page 108 px, to the right for a swipe from the left edge and to the left for
                // one from the right edge.
                translationX = size.width * 0.2f * shift * (if (backEdge == LazerSwipeEdge.Left) 1f else -1f)
                // Alpha falls to 0.7 at full progress; progress 0.5 gives 0.85.
                alpha = 1f - shift * 0.3f
            },
        ) {
            when (page.kind) {
                // Switching between root destinations crossfades inside the root page rather than
                // taking the page slide.
                LazerMainPageKind.ROOT -> Crossfade(controller.destination, label = "root") { destination ->
                    when (destination) {
                        LazerRootDestination.HOME -> HomePage(controller, openScanner, headerActions)
                        LazerRootDestination.SEARCH -> SearchPage(controller)
                        LazerRootDestination.LIBRARY -> LibraryPage(controller, screenHost)
                        LazerRootDestination.ME -> MePage(controller)
                    }
                }
                LazerMainPageKind.PLAYLIST -> PlaylistPage(controller, page)
                LazerMainPageKind.SETTINGS -> SettingsPage(controller, screenHost)
                LazerMainPageKind.ARTIST -> ArtistPage(controller, page)
                LazerMainPageKind.ABOUT -> AboutPage(controller)
            }
        }
    }
}

/**
 * Collects the player's snapshot, so the calling page recomposes when the playing track changes;
 * null when nothing is playing.
 */
@Composable
private fun currentTrackId(controller: LazerGatewayController): Long? =
    controller.player.snapshot.collectAsState().value.track?.id

/** A lazy-list key lookup as items takes it; the lookups here never give a null key. */
@Suppress("UNCHECKED_CAST")
private fun keys(lookup: (Int) -> Any?): (Int) -> Any = lookup as (Int) -> Any

/** One item whose content, in a column, keeps the page's 16.dp side margin. */
private fun LazyListScope.padded(content: @Composable LazyItemScope.() -> Unit) =
    item { Column(Modifier.padding(horizontal = 16.dp)) { content(this@item) } }

/** A page's headline, with icon actions at its end. */
@Composable
private fun PageHeadline(title: String, actions: @Composable RowScope.() -> Unit = {}) {
    // The title takes all the width the actions leave, pushing them to the end.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
        actions()
    }
}

/** The bar of an opened page: back, then its title. */
@Composable
private fun PageTopBar(title: String, onBack: () -> Unit, backIcon: @Composable () -> Unit) {
    // Back gets the tap tick through tapFeedback; a long title is cut to one line with an
    // ellipsis.
    Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = tapFeedback(onBack), content = backIcon)
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Today: the featured playlists strip, then today's tracks; a quiet line while they load or when
 * there are none.
 */
@Composable
private fun HomePage(controller: LazerGatewayController, openScanner: () -> Unit, headerActions: Boolean) {
    // The controller-bound helpers are remembered per controller, so they are made once rather
    // than on each recomposition.
    val featuredPlaylists = remember(controller) { LazerAppContentFeaturedPlaylists(controller) }
    val homeTracks = remember(controller) { LazerAppContentHomeTracks(controller) }
    val openPlaylist = remember(controller) { HomePageOpenPlaylist(controller) }
    // homeTracks() is read again at the tap, so the queue is the list as it stands at that moment.
    val onPlay: (LazerTrack) -> Unit = remember(controller) { { track -> controller.play(homeTracks(), track) } }
    val playlists = featuredPlaylists()
    val tracks = homeTracks()
    val currentId = currentTrackId(controller)
    // The 96 dp bottom padding lets the last rows scroll clear of the player bar that sits over
    // the pages.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item {
            PageHeadline(tr("nav.today")) {
                // In landscape these actions are on the rail, so the headline shows none.
                if (headerActions) {
                    IconButton(onClick = openScanner, content = LazerAppSlots.homeScanIcon)
                    IconButton(
                        onClick = remember(controller) { LazerAppContentListenTogether(controller) },
                        content = LazerAppSlots.listenTogetherIcon,
                    )
                    IconButton(onClick = controller::openSettings, content = LazerAppSlots.homeSettingsIcon)
                }
            }
        }
        // The featured title and strip appear only when there is at least one playlist.
        if (playlists.isNotEmpty()) {
            padded { SectionTitle(tr("home.featured")) }
            item { PlaylistStrip(playlists, openPlaylist) }
        }
        when {
            // Loaded tracks show even while loading continues, since this branch comes first.
            tracks.isNotEmpty() -> {
                padded { SectionTitle(tr("home.tracks")) }
                items(
                    tracks.size,
                    HomePageItemsKey(HomePageTrackId, tracks),
                    HomePageItemsContentType(HomePageItemsDefaultContentType, tracks),
                ) { HomePageItemContent(tracks, currentId, onPlay)(this, it) }
            }
            // The preparing line shows only while loading with no tracks yet; when loading ends
            // with none, the empty line shows.
            controller.loading -> item(content = LazerAppSlots.homePreparing)
            else -> item(content = LazerAppSlots.homeEmpty)
        }
    }
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun PlaylistStrip(playlists: List<LazerPlaylist>, onOpen: (LazerPlaylist) -> Unit) {
    val tileShape = RoundedCornerShape(18.dp)
    val tileRipple = ripple()
    // Tiles sit 12 dp apart, and the 16 dp side padding lines the first tile up with the page
    // margin.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // One shape and one ripple are made for the whole strip and shared by every tile.
        items(
            playlists.size,
            PlaylistStripKeyLambda(PlaylistIdGetter as (Any?) -> Any, playlists),
            PlaylistStripContentTypeLambda(PlaylistStripDefaultContentType, playlists),
        ) { PlaylistStripItemContent(playlists, tileShape, tileRipple, onOpen)(this, it) }
    }
}

/**
 * Search: the query field, then the songs found; quiet lines before typing, while searching and
 * when nothing is found. A tap anywhere lets the keyboard go.
 */
@Suppress("UNCHECKED_CAST")
@Composable
private fun SearchPage(controller: LazerGatewayController) {
    val focusManager = LocalFocusManager.current
    val onQuery = remember(controller) { SearchPageUpdateQuery(controller) }
    // searchResults is read at the tap, so the queue matches the results as they are when the row
    // is tapped.
    val onPlay: (LazerTrack) -> Unit = remember(controller) { { track -> controller.play(controller.searchResults, track) } }
    val results = controller.searchResults
    val currentId = currentTrackId(controller)
    // The gesture loop is keyed on the focus manager and restarts when it changes.
    LazyColumn(
        Modifier.fillMaxSize().pointerInput(focusManager) { awaitEachGesture { releaseKeyboardOnAnyTap(focusManager) } },
        contentPadding = PaddingValues(top = 16.dp, bottom = 96.dp),
    ) {
        padded(LazerAppSlots.searchTitle)
        item {
            OutlinedTextField(
                value = controller.searchQuery,
                onValueChange = onQuery,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                placeholder = LazerAppSlots.searchHint,
                leadingIcon = LazerAppSlots.searchIcon,
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
            )
        }
        when {
            // Branch order matters: a blank query shows the hint even if old results remain;
            // earlier results stay visible while a new search runs, and the searching line shows
            // only when there are none.
            controller.searchQuery.isBlank() -> item(content = LazerAppSlots.searchEmpty)
            results.isEmpty() && controller.searching -> item(content = LazerAppSlots.searchSearching)
            results.isEmpty() -> item(content = LazerAppSlots.searchNoResults)
            else -> items(
                results.size,
                keys(SearchPageItemsKey(SearchPageTrackId as (LazerTrack) -> Any, results)),
                SearchPageItemsContentType(SearchPageItemsDefaultContentType, results),
            ) { SearchPageItemContent(results, currentId, onPlay)(this, it) }
        }
    }
}

/**
 * Library: a tip, the local library (folders, scan, its songs with a filter), the user's playlists
 * (liked songs among them) and today's tracks to continue with.
 */
@Composable
private fun LibraryPage(controller: LazerGatewayController, screenHost: LazerScreenHost) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One library per context, taken from the shared registry; its state flow drives everything in
    // the local section.
    val library = remember(context) { AndroidLocalAudioLibraryRegistry.get(context) }
    val local by library.state.collectAsState()
    var localQuery by remember { mutableStateOf("") }
    // Case-insensitive match on title or artist, and a blank query keeps every track; "bea"
    // matches a title "Beat". Remembered on tracks and query, so typing refilters but other
    // recompositions don't.
    val visibleLocalTracks = remember(local.tracks, localQuery) {
        local.tracks.filter { localQuery.isBlank() || it.title.contains(localQuery, true) || it.artist.contains(localQuery, true) }
    }
    val pickRoot = remember(screenHost) { PickLocalAudioLibraryRootAction(screenHost) }
    val rescan = remember(screenHost) { RescanLocalAudioLibraryAction(screenHost) }
    val onPlay: (List<LazerTrack>, LazerTrack) -> Unit = remember(controller) { { queue, track -> controller.play(queue, track) } }
    val playlists = controller.userPlaylists
    val continueTracks = controller.homeTracks
    val currentId = currentTrackId(controller)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item { PageHeadline(tr("nav.library")) }
        // A negative index hides the tip; otherwise the index picks the string
        // library.tip.<index>.
        if (controller.libraryTipIndex >= 0) {
            padded {
                Text(
                    tr("library.tip.${controller.libraryTipIndex}"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        padded {
            Column {
                SectionTitle(tr("library.local.title"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = tapFeedback(pickRoot), content = LazerAppSlots.localAddFolderLabel)
                    // Rescan needs at least one folder and is disabled while a scan runs, so this
                    // button can't start a second scan over the first.
                    OutlinedButton(
                        onClick = tapFeedback(rescan),
                        enabled = local.roots.isNotEmpty() && !local.scanning,
                        content = LazerAppSlots.localScanLabel,
                    )
                }
            }
        }
        local.roots.forEach { root ->
            padded {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(root.displayName, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Removal runs on the IO dispatcher in this page's scope; the folder list
                    // updates once the library publishes its new state.
                    TextButton(
                        onClick = { scope.launch(Dispatchers.IO) { library.removeRoot(root.uri) } },
                        content = LazerAppSlots.localRemoveFolderLabel,
                    )
                }
            }
        }
        // At most one issue line shows, and none when there is no issue.
        when (local.issue) {
            LazerLocalLibraryIssue.ScanFailed -> padded(LazerAppSlots.localScanFailed)
            LazerLocalLibraryIssue.RootUnavailable -> padded(LazerAppSlots.localRootUnavailable)
            null -> Unit
        }
        // The filter field appears only when the library has tracks; a filter that hides every
        // track gets its own no-results line.
        if (local.tracks.isEmpty()) {
            item(content = LazerAppSlots.localEmpty)
        } else {
            item {
                OutlinedTextField(
                    value = localQuery,
                    onValueChange = { localQuery = it },
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    placeholder = LazerAppSlots.localSearchHint,
                    leadingIcon = LazerAppSlots.localSearchIcon,
                    singleLine = true,
                )
            }
            if (visibleLocalTracks.isEmpty()) {
                item(content = LazerAppSlots.localNoResults)
            } else {
                // Local keys carry a "local:" prefix and playlist keys a "playlist:" prefix, so
                // neither can equal the plain track ids of the continue rows in the same list;
                // lazy list keys must be unique within one list.
                items(
                    visibleLocalTracks.size,
                    keys(LibraryLocalTrackKey({ "local:" + TrackIdAccessor[it as LazerTrack] }, visibleLocalTracks)),
                    LibraryLocalTrackContentType(LibraryLocalTrackDefaultContentType, visibleLocalTracks),
                ) { LibraryLocalTrackRowItem(visibleLocalTracks, currentId, onPlay, visibleLocalTracks)(this, it, currentComposer, 0) }
            }
        }
        padded { SectionTitle(tr("library.playlists")) }
        when {
            // Loaded playlists show even while syncing continues; the syncing line appears only
            // when there are none yet.
            playlists.isNotEmpty() -> items(
                playlists.size,
                keys(LibraryPlaylistKey({ "playlist:" + PlaylistIdGetter(it as LazerPlaylist) }, playlists)),
                LibraryPlaylistContentType(LibraryPlaylistDefaultContentType, playlists),
            ) { LibraryPlaylistRowItem(playlists, controller)(this, it, currentComposer, 0) }
            controller.loading -> item(content = LazerAppSlots.librarySyncing)
            else -> item(content = LazerAppSlots.libraryEmpty)
        }
        // The continue section is left out entirely when there are no home tracks.
        if (continueTracks.isNotEmpty()) {
            padded(LazerAppSlots.libraryContinueTitle)
            items(
                continueTracks.size,
                keys(ItemKeyAt({ TrackIdGetter(it as LazerTrack) }, continueTracks)),
                ItemContentTypeAt(NullItemContentType, continueTracks),
            ) { LibraryTrackRowItem(continueTracks, currentId, onPlay, controller)(this, it, currentComposer, 0) }
        }
    }
}

/**
 * Me: the profile with a sign-in button, or the account's actions and playlists; the way into
 * listening together.
 */
@Suppress("UNCHECKED_CAST")
@Composable
private fun MePage(controller: LazerGatewayController) {
    val user = controller.currentUser
    val playlists = controller.userPlaylists
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 16.dp, bottom = 96.dp)) {
        padded(LazerAppSlots.meHeadline)
        padded {
            Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Signed out, the avatar placeholder shows "?".
                MobileArtwork(user?.avatarUrl, user?.nickname ?: "?", Modifier.size(64.dp), 32.dp)
                Spacer(Modifier.width(16.dp))
                // Signed out shows only the sign-in button; signed in shows the name, a shortcut
                // to the library tab and logout.
                if (user == null) {
                    Button(onClick = tapFeedback(remember(controller) { MeOpenLogin(controller) }), content = LazerAppSlots.signInLabel)
                } else {
                    Column(Modifier.weight(1f)) {
                        Text(user.nickname, style = MaterialTheme.typography.titleLarge)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(
                                onClick = tapFeedback { controller.selectDestination(LazerRootDestination.LIBRARY) },
                                content = LazerAppSlots.meViewLibraryLabel,
                            )
                            TextButton(onClick = tapFeedback(remember(controller) { LogoutAction(controller) })) { Text(tr("me.logout")) }
                        }
                    }
                }
            }
        }
        // Listening together is offered whether signed in or not.
        item {
            Row(
                Modifier.fillMaxWidth()
                    .tapClickable(Role.Button, remember(controller) { LazerAppContentListenTogether(controller) })
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LazerAppSlots.listenTogetherIcon()
                Spacer(Modifier.width(12.dp))
                Text(tr("listen_together.open"), style = MaterialTheme.typography.titleMedium)
            }
        }
        // The playlists section needs a user; signed out it is left out rather than shown empty.
        if (user != null) {
            padded(LazerAppSlots.mePlaylistsTitle)
            when {
                playlists.isNotEmpty() -> items(
                    playlists.size,
                    keys(MePlaylistKey(MePlaylistId, playlists)),
                    MePlaylistContentType(MePlaylistDefaultContentType, playlists),
                ) { MePlaylistRowItem(playlists, controller)(this, it, currentComposer, 0) }
                controller.loading -> item(content = LazerAppSlots.meSyncing)
                else -> item(content = LazerAppSlots.meEmpty)
            }
        }
    }
}

/**
 * An opened playlist: its header, then its tracks (cached ones first while the rest load). A tap
 * plays the playlist from that track; the button scrolls to the playing track when it is here.
 */
@Composable
private fun PlaylistPage(controller: LazerGatewayController, page: LazerMainPage) {
    // A page without a playlist draws nothing.
    val playlist = page.playlist ?: return
    val tracks = page.tracks
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val currentId = currentTrackId(controller)
    // -1 when the playing track isn't among the tracks loaded so far, which hides the locate
    // button.
    val currentIndex = tracks.indexOfFirst { it.id == currentId }
    // Plays the whole list, starting at the tapped index.
    val onPlay: (List<LazerTrack>, Int) -> Unit = remember(controller) { { queue, index -> controller.play(queue, queue[index]) } }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            PageTopBar(playlist.title, remember(controller) { LazerAppContentClosePlaylist(controller) }, LazerAppSlots.playlistBackIcon)
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 96.dp)) {
                // Two items stand before the tracks; locating the playing track counts on it.
                item {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        MobileArtwork(playlist.coverUrl, playlist.title, Modifier.size(120.dp), 18.dp)
                        Spacer(Modifier.width(16.dp))
                        Column {
                            Text(playlist.title, style = MaterialTheme.typography.titleLarge)
                            Text(playlist.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                // The larger of the declared count and the loaded count: a declared 50 with 3
                // cached shows 50, and a declared 0 with 12 loaded shows 12.
                padded { SectionTitle(tr("playlist.tracks", maxOf(playlist.trackCount, tracks.size))) }
                when {
                    tracks.isNotEmpty() -> items(
                        tracks.size,
                        keys(ItemKeyLookup({ (it as LazerTrack).id }, tracks)),
                        StandardPlaylistDetailContentType(DefaultItemContentType, tracks),
                    ) { StandardPlaylistDetailTrackRow(tracks, currentId, onPlay, tracks)(this, it) }
                    // The opening line shows only while loading with no tracks; a finished empty
                    // list shows the empty line.
                    page.isLoading -> item(content = LazerAppSlots.playlistOpening)
                    else -> item(content = LazerAppSlots.playlistEmpty)
                }
            }
        }
        if (currentIndex >= 0) {
            // The scroll runs in this page's scope, so it is cancelled if the page leaves the
            // composition.
            ExtendedFloatingActionButton(
                text = LazerAppSlots.locateLabel,
                icon = LazerAppSlots.locateIcon,
                onClick = tapFeedback { scope.launch { locateCurrentTrack(listState, currentIndex) } },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            )
        }
    }
}

/**
 * An artist: picture, name and play-all, then the popular songs; a tap plays them from that song.
 */
@Composable
private fun ArtistPage(controller: LazerGatewayController, page: LazerMainPage) {
    // A page without an artist draws nothing.
    val artist = page.artist ?: return
    val tracks = page.tracks
    val currentId = currentTrackId(controller)
    val onPlay: (List<LazerTrack>, LazerTrack) -> Unit = remember(controller) { { queue, track -> controller.play(queue, track) } }
    Column(Modifier.fillMaxSize()) {
        PageTopBar(artist.name, remember(controller) { LazerAppContentCloseArtist(controller) }, LazerAppSlots.artistBackIcon)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
            item {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    MobileArtwork(ArtistPageArtworkUrl(artist.picUrl), artist.name, Modifier.size(160.dp), 80.dp)
                    Spacer(Modifier.height(12.dp))
                    Text(artist.name, style = MaterialTheme.typography.headlineSmall)
                    if (tracks.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        // Play all starts the popular list from its first song; the button appears
                        // only when there is at least one.
                        Button(
                            onClick = tapFeedback(remember(onPlay, tracks) { PlayTrackAction(onPlay, tracks, tracks.first()) }),
                            content = LazerAppSlots.artistPlayAllLabel,
                        )
                    }
                }
            }
            padded(LazerAppSlots.artistPopularTitle)
            when {
                tracks.isNotEmpty() -> items(
                    tracks.size,
                    ArtistPageItemsKey(ArtistPageTrackId, tracks),
                    ArtistPageItemsContentType(ArtistPageItemsDefaultContentType, tracks),
                ) { ArtistPageItemContent(tracks, currentId, onPlay, tracks)(this, it) }
                page.isLoading -> item(content = LazerAppSlots.artistLoading)
                else -> item(content = LazerAppSlots.artistEmpty)
            }
        }
    }
}

/** A setting that is on or off; the whole row toggles it. */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // The row's toggleable takes the taps, and the switch, with no callback, only shows the state,
    // so a tap toggles once and the row is a single touch target.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled, Role.Switch, onValueChange = onChange).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** A setting with one of a few values: the row shows the value and drops down the list of them. */
@Composable
private fun <T> SettingChoice(label: String, value: T, options: List<T>, optionLabel: (T) -> String, onSelect: (T) -> Unit) {
    // Whether the list is dropped down is kept per row in this composition and resets when the row
    // leaves it.
    var open by remember { mutableStateOf(false) }
    Column {
        // Tapping the row opens the list or closes it again.
        Row(
            Modifier.fillMaxWidth().tapClickable(Role.DropdownList) { open = !open }.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, Modifier.weight(1f))
            Text(optionLabel(value), color = MaterialTheme.colorScheme.primary)
        }
        if (open) {
            // The current value is drawn in the primary colour; picking an option closes the list
            // before onSelect runs.
            options.forEach { option ->
                Text(
                    optionLabel(option),
                    Modifier.fillMaxWidth().tapClickable(Role.RadioButton) { open = false; onSelect(option) }.padding(start = 32.dp, end = 16.dp, top = 10.dp, bottom = 10.dp),
                    color = if (option == value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/** A setting on a scale; the slider carries the label for accessibility. */
@Composable
private fun SettingSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int = 0,
    enabled: Boolean = true,
    onChange: (Float) -> Unit,
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        // steps counts the stops between the two ends: 0..3000 with 29 steps moves in 100 ms, and
        // 16..40 with 23 steps moves in 1 sp.
        Slider(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.semantics { contentDescription = label },
            enabled = enabled,
            valueRange = range,
            steps = steps,
        )
    }
}

/** A setting that is an action. */
@Composable
private fun SettingAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().tapClickable(Role.Button, onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Settings: appearance, lyrics, playback (with the equalizer editor, USB audio and the test tone),
 * storage, account and about. Each control writes its setting through the controller.
 */
@Composable
private fun SettingsPage(controller: LazerGatewayController, screenHost: LazerScreenHost) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    var editingEqualizer by remember { mutableStateOf(false) }
    val cookieCopied = remember { mutableStateOf(false) }
    // The picked image's uri goes to the controller as a string; cancelling returns null and
    // changes nothing.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) controller.setBackgroundImage(uri.toString())
    }
    // The answer to the microphone permission asked for by the audio levels switch below.
    val levelsPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) controller.updateAudioReactiveLevels(true) else controller.reportAudioLevelsPermissionDenied()
    }
    val palette = controller.palette
    val updateCustomPalette = remember(controller) { CustomPaletteAction(controller) }
    val toggleTheme = remember(controller) { ToggleThemeAction(controller) }
    // Three app-wide stores are collected here, so the USB and test tone rows follow their state
    // as it is published.
    val usbTargets by LazerUsbAudioTargetStateStore.state.collectAsState()
    val usbOutput by LazerUsbUacDirectOutputStateStore.state.collectAsState()
    val testTone by LazerPcmTestToneStateStore.state.collectAsState()
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("settings.title"), remember(controller) { SettingsPageClose(controller) }, LazerAppSlots.settingsBackIcon)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
            padded(LazerAppSlots.settingsAppearanceTitle)
            item {
                Column {
                    SettingSwitch(tr("settings.dark"), controller.isDark) { toggleTheme() }
                    // Disabled below API 31, the same check the theme makes before using system
                    // colours.
                    SettingSwitch(tr("settings.monet"), controller.useSystemMonetColors, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S, controller::updateUseSystemMonetColors)
                    // The options are every preset plus one custom entry: the current custom
                    // palette when one is set, else a default custom colour, so picking it
                    // switches to a custom palette.
                    SettingChoice(
                        tr("settings.palette"),
                        palette,
                        LazerPalette.Preset.entries + (palette as? LazerPalette.Custom ?: LazerPalette.Custom(Color.hsv(200f, 0.55f, 0.75f))),
                        PaletteLabelFunction,
                        remember(controller) { UpdatePaletteAction(controller) },
                    )
                    if (palette is LazerPalette.Custom) {
                        // Only the hue can be edited: the current colour's hue sets the slider,
                        // and a change rebuilds the colour with saturation 0.55 and value 0.75.
                        val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(palette.color.toArgb(), it) }
                        SettingSlider(tr("settings.palette.custom_hue"), hsv[0], 0f..359f) { updateCustomPalette(Color.hsv(it, 0.55f, 0.75f)) }
                    }
                    SettingChoice(tr("settings.style"), controller.style, LazerStyle.entries, { StyleDropdownLabel.get(it) as String }, remember(controller) { UpdateStyleAction(controller) })
                    SettingChoice(tr("settings.background"), controller.backgroundMode, LazerBackgroundMode.entries, BackgroundModeLabelFunction, controller::updateBackgroundMode)
                    SettingAction(tr("settings.background.pick")) { pickImage.launch("image/*") }
                    if (controller.backgroundImage != null) {
                        SettingAction(tr("settings.background.clear"), remember(controller) { ClearBackgroundImageAction(controller) })
                    }
                    SettingSlider(tr("settings.background.alpha"), controller.backgroundAlpha, 0f..1f, onChange = remember(controller) { UpdateBackgroundAlphaAction(controller) })
                    SettingSwitch(tr("settings.background.blur"), controller.backgroundImageBlurEnabled, onChange = controller::updateBackgroundImageBlurEnabled)
                    // The intensity slider stays on screen but disabled while blur is off.
                    SettingSlider(
                        tr("settings.background.blur_intensity"),
                        controller.backgroundImageBlurIntensity,
                        0f..1f,
                        enabled = controller.backgroundImageBlurEnabled,
                        onChange = remember(controller) { UpdateBlurIntensityAction(controller) },
                    )
                    SettingChoice(tr("settings.language"), controller.language, LazerLanguage.entries, LanguageDropdownDisplayName, remember(controller) { UpdateLanguageAction(controller) })
                }
            }
            padded(LazerAppSlots.settingsLyricsTitle)
            item {
                Column {
                    // 0 to 3000 ms in 100 ms stops; the value is rounded to whole milliseconds
                    // before it is saved.
                    SettingSlider(tr("settings.lyric_delay", controller.lyricFollowDelayMillis), controller.lyricFollowDelayMillis.toFloat(), 0f..3000f, 29) {
                        controller.updateLyricFollowDelay(it.roundToLong())
                    }
                    SettingChoice(tr("settings.lyric_speed"), controller.lyricAnimationSpeed, LyricAnimationSpeed.entries, { it.label }, controller::updateLyricAnimationSpeed)
                    SettingSwitch(tr("settings.word_lyrics"), controller.wordLyricsEnabled, onChange = controller::updateWordLyricsEnabled)
                    SettingSwitch(tr("settings.lyric_glow"), controller.lyricGlowEnabled, onChange = controller::updateLyricGlowEnabled)
                    // 16 to 40 sp in stops of 1 sp, rounded to a whole size before it is saved.
                    SettingSlider(tr("settings.lyric_size", controller.lyricFontSizeSp), controller.lyricFontSizeSp.toFloat(), 16f..40f, 23) {
                        controller.updateLyricFontSizeSp(it.roundToInt())
                    }
                    SettingSwitch(tr("settings.full_lyrics"), controller.showFullLyrics, onChange = controller::updateShowFullLyrics)
                }
            }
            padded(LazerAppSlots.settingsPlaybackTitle)
            item {
                Column {
                    // Each option's label key is its enum name in lower case under
                    // settings.quality.
                    SettingChoice(tr("settings.quality"), controller.audioQuality, lazerAudioQualityOptions, { tr("settings.quality.${it.name.lowercase()}") }, controller::updateAudioQuality)
                    SettingChoice(
                        tr("settings.replay_gain"),
                        controller.replayGainMode,
                        LazerReplayGainMode.entries,
                        { tr("settings.replay_gain.${it.name.lowercase()}") },
                        remember(controller) { SettingsPageUpdateReplayGainMode(controller) },
                    )
                    SettingSwitch(tr("settings.exclusive_audio"), controller.exclusiveAudio, onChange = controller::updateExclusiveAudio)
                    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            tr(if (controller.equalizer.enabled) "settings.equalizer.on" else "settings.equalizer.off"),
                            Modifier.weight(1f),
                        )
                        OutlinedButton(onClick = tapFeedback { editingEqualizer = true }, content = LazerAppSlots.equalizerEditLabel)
                    }
                    SettingSwitch(tr("settings.independent_playback"), controller.independentPlayback, onChange = controller::updateIndependentPlayback)
                    // Turning on asks for the microphone permission only when it isn't granted
                    // yet; turning off never asks.
                    SettingSwitch(tr("settings.audio_levels"), controller.audioReactiveLevels) { enabled ->
                        when {
                            !enabled -> controller.updateAudioReactiveLevels(false)
                            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ->
                                controller.updateAudioReactiveLevels(true)
                            else -> levelsPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                    SettingSwitch(tr("settings.haptics"), controller.hapticsEnabled, onChange = controller::updateHapticsEnabled)
                    // The subtitle is the selected target's label, else every connected label
                    // joined, else the none string.
                    SectionTitle(tr("settings.hifi.usb_uac"), usbTargets.selectedTargetLabel ?: usbTargets.connectedTargets.joinToString { it.label }.ifEmpty { tr("settings.hifi.usb_uac.none") })
                    // The status key is built from the status enum's name in lower case.
                    Text(tr("settings.hifi.usb_uac.status.${usbOutput.status.name.lowercase()}"), Modifier.padding(horizontal = 16.dp))
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = tapFeedback(remember(screenHost) { SettingsPageRefreshUsbUacDevices(screenHost) }),
                            content = LazerAppSlots.usbUacRefreshLabel,
                        )
                        OutlinedButton(onClick = tapFeedback(remember(screenHost) { SettingsPageReadUsbUacVolume(screenHost) })) {
                            Text(tr("settings.hifi.usb_uac.read"))
                        }
                    }
                    // Direct output to one connected device at a time, and the selected device's volume.
                    usbTargets.connectedTargets.forEach { target ->
                        SettingSwitch(tr("settings.hifi.usb_uac.direct_output", target.label), usbOutput.enabled && usbOutput.deviceId == target.id) { on ->
                            screenHost.setUsbUacDirectOutput(target.id.takeIf { on })
                        }
                    }
                    // Collected here, so the volume line changes whenever the host publishes a new
                    // snapshot.
                    val usbVolume by screenHost.usbUacVolume.collectAsState()
                    Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        OutlinedButton(onClick = tapFeedback { screenHost.stepUsbUacVolume(false) }, content = LazerAppSlots.usbUacVolumeDownLabel)
                        OutlinedButton(onClick = tapFeedback { screenHost.stepUsbUacVolume(true) }, content = LazerAppSlots.usbUacVolumeUpLabel)
                        // The reading in 1/256 dB is shown to one decimal, so -3840 shows -15.0;
                        // with no reading the detail key is translated, and with neither the text
                        // is empty.
                        Text(usbVolume.volumeDb256?.let { tr("settings.hifi.usb_uac.volume", "%.1f".format(it / 256.0)) } ?: usbVolume.detail?.let { tr(it) }.orEmpty())
                    }
                    // A tone in 48 kHz 16-bit stereo through the output path; the row shows how it went.
                    SettingAction(tr("settings.hifi.test_tone") + " · " + tr(testTone.errorMessageKey ?: "settings.hifi.test_tone.${testTone.status.name.lowercase()}")) {
                        // 48000 Hz, 2 channels, 16-bit PCM.
                        controller.player.startPcmTestTone(LazerPcmTestFormat(48_000, 2, AudioFormat.ENCODING_PCM_16BIT))
                    }
                }
            }
            padded(LazerAppSlots.settingsStorageTitle)
            item {
                Column {
                    SettingAction(tr("settings.clear_song_cache"), controller::clearSongCache)
                    SettingAction(tr("settings.clear_playlist_cache"), controller::clearPlaylistCache)
                    SettingAction(tr("settings.force_resync"), remember(controller) { ForceResyncAction(controller) })
                }
            }
            // The account section appears only for a signed-in user who also has a session cookie.
            val cookie = controller.currentSessionCookie
            if (controller.currentUser != null && cookie != null) {
                padded(LazerAppSlots.settingsAccountTitle)
                padded {
                    OutlinedButton(
                        onClick = tapFeedback { scope.launch { copyCookieAndMark(clipboard, cookie, cookieCopied) } },
                        content = LazerAppSlots.copyCookieLabel,
                    )
                }
            }
            item { SettingAction(tr("settings.about"), controller::openAbout) }
        }
    }
    // The editor is a dialog over the page and exists only while editingEqualizer is true.
    if (editingEqualizer) EqualizerEditor(controller) { editingEqualizer = false }
}

/**
 * The equalizer editor: every change is heard at once as a preview; Close saves the draft, and
 * leaving otherwise puts the saved equalizer back.
 */
@Composable
private fun EqualizerEditor(controller: LazerGatewayController, onDismiss: () -> Unit) {
    // The draft starts once from the saved equalizer and lives as long as the editor does.
    val draft = remember { mutableStateOf(controller.equalizer) }
    val finish = remember(controller, onDismiss) { FinishEditingAction(controller, onDismiss, draft) }
    // Each change replaces the draft and is previewed at once; nothing is saved until Close.
    val edit = { next: LazerEqualizerState ->
        draft.value = next
        controller.previewEqualizer(next)
    }
    // Reset previews the default state as the new draft; it is saved only if Close follows.
    val state = draft.value
    // Dismissing writes the saved equalizer back, undoing whatever was previewed.
    AlertDialog(
        onDismissRequest = {
            controller.updateEqualizer(controller.equalizer)
            onDismiss()
        },
        confirmButton = { TextButton(onClick = tapFeedback(finish), content = LazerAppSlots.equalizerCloseLabel) },
        dismissButton = { TextButton(onClick = { edit(LazerEqualizerState()) }, content = LazerAppSlots.equalizerResetLabel) },
        title = LazerAppSlots.equalizerTitle,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                SettingSwitch(tr("settings.equalizer.enabled"), state.enabled) { edit(state.copy(enabled = it)) }
                SettingSwitch(tr("settings.equalizer.limiter"), state.limiterEnabled) { edit(state.copy(limiterEnabled = it)) }
                // Preamp from -12 to 12 dB in 1 dB stops; the label shows the rounded value.
                SettingSlider(tr("settings.equalizer.preamp", state.preampDb.roundToInt()), state.preampDb.toFloat(), -12f..12f, 23) {
                    edit(state.copy(preampDb = it.toDouble()))
                }
                state.bands.forEachIndexed { index, band ->
                    val hz = band.frequencyHz.roundToInt()
                    // Bands from 1000 Hz up are labelled in whole kHz, so 16000 reads 16 kHz and
                    // 250 reads 250 Hz. A change copies the band list with only this index's gain
                    // replaced.
                    SettingSlider(if (hz >= 1000) "${hz / 1000} kHz" else "$hz Hz", band.gainDb.toFloat(), -12f..12f, 23) { gain ->
                        edit(state.copy(bands = state.bands.mapIndexed { i, b -> if (i == index) b.copy(gainDb = gain.toDouble()) else b }))
                    }
                }
            }
        },
    )
}

/**
 * About: the app and the build it is.
 */
@Composable
private fun AboutPage(controller: LazerGatewayController) {
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("settings.about"), remember(controller) { LazerAppContentCloseAbout(controller) }, LazerAppSlots.aboutBackIcon)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Lazer", style = MaterialTheme.typography.headlineMedium)
            Text(tr("about.summary"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The build's commit and commit time come from LazerBuildInfo.
            Text(tr("about.build", LazerBuildInfo.commit, LazerBuildInfo.commitTime), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Quick start, long gentle settle; shared by the app's page and cover motion.
 */
internal val LazerMotionEasing: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

/**
 * Wraps a click so the tap is answered with a short haptic tick before it runs, when haptics are on.
 */
@Composable
internal fun tapFeedback(onClick: () -> Unit): () -> Unit {
    val haptics = LocalHapticFeedback.current
    // With haptics off in settings, the tap runs without the tick.
    val enabled = LocalLazerController.current?.hapticsEnabled ?: true
    // Rebuilt when haptics, the setting or onClick change, so switching haptics off takes effect
    // on the next tap.
    return remember(haptics, enabled, onClick) {
        {
            // The tick comes before the action runs.
            if (enabled) haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
            onClick()
        }
    }
}

/**
 * clickable with the app's tap feedback.
 */
@Composable
internal fun Modifier.tapClickable(role: Role, onClick: () -> Unit): Modifier =
    clickable(role = role, onClick = tapFeedback(onClick))

/**
 * A centred, muted message standing in for an empty or loading list.
 */
@Composable
internal fun QuietState(text: String) {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A section heading, with an optional muted line under it.
 */
@Composable
internal fun SectionTitle(title: String, subtitle: String? = null) {
    // The subtitle line is added only when one is given.
    Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        if (subtitle != null) {
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Decoded artwork by url, kept in insertion order for eviction and shared by every rememberArtwork
 * call.
 */
private val artworkImages = LinkedHashMap<String, ImageBitmap>()

/**
 * The artwork at url, downloaded and decoded through the host off the main thread; the last 64
 * are kept. Null while it loads, when there is no url or when it can't be had.
 */
@Composable
internal fun rememberArtwork(url: String?): ImageBitmap? {
    val host = LocalLazerController.current?.host
    // The initial value is the cache hit, so a cached image shows on the first frame without a
    // null frame first.
    val image by produceState(url?.let(artworkImages::get), url, host) {
        value = url?.let(artworkImages::get)
        // No download when the image is cached, when there is no url, or when no controller host
        // is present.
        if (value != null || url == null || host == null) return@produceState
        // Download and decode run on the IO dispatcher; any exception, or a null from either step,
        // leaves the value null.
        value = withContext(Dispatchers.IO) { runCatching { host.downloadFile(url)?.let(host::decodeImageBytes) }.getOrNull() }
            ?.also {
                artworkImages[url] = it
                // Past 64 entries the oldest inserted one is dropped, so the 65th image cached
                // evicts the first.
                if (artworkImages.size > 64) artworkImages.remove(artworkImages.keys.first())
            }
    }
    return image
}

/**
 * Rounded artwork tile: the image at url, or the title's first letter as a plain placeholder while
 * there is none.
 */
@Composable
internal fun MobileArtwork(url: String?, title: String, modifier: Modifier, cornerRadius: Dp) {
    // The url is normalized before lookup, so the cache is keyed on the normalized form.
    val image = rememberArtwork(normalizedArtworkUrl(url))
    Box(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        if (image != null) {
            Image(image, contentDescription = null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            // The placeholder is the title's first character in upper case; an empty title gives
            // an empty placeholder.
            Text(
                text = title.take(1).uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

/**
 * Runs [content] in [composer]: the item classes written in compiled form call their rows from a
 * plain invoke that is handed the composer.
 */
@Suppress("UNCHECKED_CAST")
internal fun composeIn(composer: Composer, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, 0)

/**
 * One track: artwork, title and artist. The current track's title takes the primary colour.
 */
@Composable
internal fun TrackRow(track: LazerTrack, isCurrent: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .tapClickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MobileArtwork(track.coverUrl, track.title, Modifier.size(48.dp), 10.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Only the title changes colour for the current track; the artist line stays muted.
            Text(
                text = track.title,
                color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = track.artist,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One playlist in a list: artwork, title and subtitle; a tap opens it.
 */
@Composable
internal fun PlaylistListRow(playlist: LazerPlaylist, onOpen: (LazerPlaylist) -> Unit) {
    // Remembered per playlist and callback, so the row's click action stays the same object across
    // recompositions.
    val onClick = remember(onOpen, playlist) { PlaylistOpenAction(onOpen, playlist) }
    Row(
        Modifier
            .fillMaxWidth()
            .tapClickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MobileArtwork(playlist.coverUrl, playlist.title, Modifier.size(56.dp), 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(playlist.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = playlist.subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Height of one queue row; a drag moves a row in steps of it. */
internal val QueueRowHeight = 64.dp

/**
 * One queue row: its position (on the current row, a playing or paused mark), title and artist,
 * then a remove button when onRemove is given and the handle when one is given.
 */
@Composable
internal fun QueueRowBody(
    index: Int,
    track: LazerTrack,
    isCurrent: Boolean,
    isPlaying: Boolean,
    modifier: Modifier,
    onRemove: (() -> Unit)? = null,
    handle: (@Composable () -> Unit)? = null,
) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier.height(QueueRowHeight).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 32 dp slot, so titles line up whether a mark or a number shows.
        Box(Modifier.width(32.dp), contentAlignment = Alignment.Center) {
            if (isCurrent) {
                Icon(
                    if (isPlaying) Icons.AutoMirrored.Filled.VolumeUp else Icons.Filled.Pause,
                    contentDescription = null,
                    tint = colors.primary,
                    modifier = Modifier.size(18.dp),
                )
            } else {
                // Positions are shown 1-based: index 0 reads 1.
                Text("${index + 1}", color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = if (isCurrent) colors.primary else colors.onSurface,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = track.artist,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // With no onRemove there is no remove button, and with no handle nothing is drawn in its
        // place.
        if (onRemove != null) {
            IconButton(onClick = onRemove) {
                Icon(Icons.Outlined.Close, contentDescription = tr("player.queue.remove"), tint = colors.onSurfaceVariant)
            }
        }
        handle?.invoke()
    }
}

/**
 * Saves the edited equalizer, then closes the editor.
 */
internal fun finishEditing(
    controller: LazerGatewayController,
    onDismiss: () -> Unit,
    draft: MutableState<LazerEqualizerState>,
) {
    // Saved before the editor closes, while the draft is still there to read.
    controller.updateEqualizer(draft.value)
    onDismiss()
}

