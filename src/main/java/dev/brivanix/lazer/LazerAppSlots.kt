/*
 * Holds fixed composable lambdas that the app's screens pass into Compose slot parameters: icons,
 * button labels, text-field hints, section titles and placeholder list items. Each one gets its
 * visible or spoken text by calling tr with a string key when it composes, and draws with the
 * current MaterialTheme. The receiver type matches the slot it is made for. LazyItemScope entries
 * go to lazy list items, RowScope entries go to row-shaped content such as buttons, and plain
 * entries go anywhere a no-argument composable is expected. Each val is one object-level instance,
 * so every caller gets the same lambda reference on every recomposition. No mutable state is
 * shared.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used across the screens in LazerApp.
object LazerAppSlots {
    /**
     * Each value here is built once, when this object is first used, and is then shared by every
     * caller. Nothing from a screen's state can be captured here; anything per-screen belongs to
     * the caller. The tr call runs inside the body, so the text is looked up each time the lambda
     * composes, not frozen when the object is first set up.
     */
    internal val homeScanIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.QrCodeScanner, contentDescription = tr("scan.open"))
    }

    /**
     * The description comes from tr, unlike searchIcon's null. Screen readers therefore announce
     * this icon in the current language.
     */
    internal val listenTogetherIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Headphones, contentDescription = tr("listen_together.open"))
    }

    /**
     * railSettingsIcon uses the same icon and key but is a separate value, so an edit here does
     * not reach it.
     */
    internal val homeSettingsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Settings, contentDescription = tr("player.open_settings"))
    }

    /**
     * The LazyItemScope receiver means this can only be passed where lazy list item content is
     * expected. Changing the receiver type breaks every such call site.
     */
    internal val homePreparing: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("home.preparing"))
    }

    /**
     * Like homePreparing, this goes through QuietState with one key. The two home placeholders
     * differ only in their text.
     */
    internal val homeEmpty: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("home.empty"))
    }

    /**
     * headlineMedium matches the title in meHeadline, so both screen titles share one type size
     * from the theme.
     */
    internal val searchTitle: @Composable LazyItemScope.() -> Unit = {
        Text(tr("search.title"), style = MaterialTheme.typography.headlineMedium)
    }

    /**
     * No style is set, so this Text takes whatever default text style the receiving slot provides,
     * for example a text field's placeholder styling.
     */
    internal val searchHint: @Composable () -> Unit = {
        Text(tr("search.hint"))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and announce nothing for it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * searchEmpty, searchSearching and searchNoResults use three different keys. Nothing here
     * chooses between them; the caller decides which state is shown.
     */
    internal val searchEmpty: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("search.empty"))
    }

    /**
     * This is one lazy item, so the caller must add it inside a lazy list's item content, not as a
     * bare composable.
     */
    internal val searchSearching: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("search.searching"))
    }

    /**
     * A result count of zero is not checked here. This item only renders the message once the
     * caller picks it.
     */
    internal val searchNoResults: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("search.no_results"))
    }

    /**
     * The RowScope receiver fits slots whose content is laid out as a row, such as Material3
     * button content. The text is that row's only child.
     */
    internal val localAddFolderLabel: @Composable RowScope.() -> Unit = {
        Text(tr("library.local.add_folder"))
    }

    /**
     * A single Text child, so the button's row holds just the label with no icon.
     * openLocalAudioLabel adds an icon and spacer instead.
     */
    internal val localScanLabel: @Composable RowScope.() -> Unit = {
        Text(tr("library.local.scan"))
    }

    internal val localRemoveFolderLabel: @Composable RowScope.() -> Unit = {
        Text(tr("library.local.remove_folder"))
    }

    /**
     * Calls Text directly instead of QuietState, so it can take the theme's error colour. The
     * colour is read at composition and follows theme changes.
     */
    internal val localScanFailed: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("library.local.scan_failed"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Styled exactly like localScanFailed; only the key differs. A change to one look has to be
     * copied to the other to keep them alike.
     */
    internal val localRootUnavailable: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("library.local.root_unavailable"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * The hint sits 4.dp below the empty-state message. Its 16.dp horizontal padding, inside a
     * full-width box, insets the smaller text from both edges.
     */
    internal val localEmpty: @Composable LazyItemScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // QuietState is the first child, so its message always sits above the hint. spacedBy
            // adds the 4.dp only between these two children, not above or below them.
            QuietState(tr("library.local.empty"))
            // fillMaxWidth comes before padding, so the 16.dp is taken from inside the full width.
            // On a 360.dp-wide item the text gets 360 − 2×16 = 328.dp.
            Text(
                text = tr("library.local.empty.hint"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Mirrors searchHint with a different key and no style, so it also takes the text field's
     * default hint style.
     */
    internal val localSearchHint: @Composable () -> Unit = {
        Text(tr("library.local.search"))
    }

    /**
     * Same decorative search icon as searchIcon, kept as its own value.
     */
    internal val localSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    /**
     * Only the message key differs from searchNoResults. Both render through QuietState.
     */
    internal val localNoResults: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.local.no_results"))
    }

    /**
     * meSyncing uses the same key, so the library and me screens show the same text while syncing.
     */
    internal val librarySyncing: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.syncing"))
    }

    /**
     * meEmpty shares this key, so changing the string changes both screens.
     */
    internal val libraryEmpty: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.empty"))
    }

    /**
     * Passes one string to SectionTitle; mePlaylistsTitle passes a second one.
     */
    internal val libraryContinueTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("library.continue"))
    }

    /**
     * The spacer fixes a 6.dp gap between the headline and the subtitle under it.
     */
    internal val meHeadline: @Composable LazyItemScope.() -> Unit = {
        Text(tr("me.title"), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            text = tr("me.sub"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    /**
     * This is the only SectionTitle call here with two strings. Both go through tr, so the
     * subtitle follows the language too.
     */
    internal val mePlaylistsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("me.my_playlists"), tr("me.playlist.sub"))
    }

    internal val meSyncing: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.syncing"))
    }

    internal val meEmpty: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.empty"))
    }

    /**
     * RowScope receiver, so it fits button content the same way as the other labels.
     */
    internal val meViewLibraryLabel: @Composable RowScope.() -> Unit = {
        Text(tr("me.view_library"))
    }

    /**
     * This lambda holds only the icon, so its description is the only label a screen reader gets
     * from it.
     */
    internal val settingsBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("common.back"))
    }

    /**
     * Every settings header goes through SectionTitle with one key, so their shared look is set in
     * one place.
     */
    internal val settingsAppearanceTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.appearance"))
    }

    internal val settingsPlaybackTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.playback"))
    }

    /**
     * The three USB UAC labels are text only. Each one sits as the only child of its button's row.
     */
    internal val usbUacRefreshLabel: @Composable RowScope.() -> Unit = {
        Text(tr("settings.hifi.usb_uac.refresh"))
    }

    internal val usbUacVolumeDownLabel: @Composable RowScope.() -> Unit = {
        Text(tr("settings.hifi.usb_uac.down"))
    }

    internal val usbUacVolumeUpLabel: @Composable RowScope.() -> Unit = {
        Text(tr("settings.hifi.usb_uac.up"))
    }

    /**
     * equalizerEditLabel, equalizerCloseLabel and equalizerResetLabel all take RowScope, so each
     * must go into row-shaped button content.
     */
    internal val equalizerEditLabel: @Composable RowScope.() -> Unit = {
        Text(tr("settings.equalizer.edit"))
    }

    internal val settingsLyricsTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.lyrics"))
    }

    internal val settingsStorageTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.storage"))
    }

    internal val settingsAccountTitle: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.account"))
    }

    internal val equalizerCloseLabel: @Composable RowScope.() -> Unit = {
        Text(tr("settings.equalizer.close"))
    }

    internal val equalizerResetLabel: @Composable RowScope.() -> Unit = {
        Text(tr("settings.equalizer.reset"))
    }

    /**
     * Unlike the other equalizer entries, this has no receiver, so it can fill a slot that
     * supplies no scope, such as a dialog title.
     */
    internal val equalizerTitle: @Composable () -> Unit = {
        Text(tr("settings.equalizer.title"))
    }

    /**
     * AutoMirrored icons flip in right-to-left layouts, so the arrow points backward in either
     * direction. The key matches settingsBackIcon and artistBackIcon.
     */
    internal val aboutBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("common.back"))
    }

    /**
     * Text-only button label, with the key resolved each time it composes.
     */
    internal val copyCookieLabel: @Composable RowScope.() -> Unit = {
        Text(tr("settings.cookie.copy"))
    }

    /**
     * Shares its key with loginCloseLabel but is a separate value.
     */
    internal val settingsLoginCloseLabel: @Composable RowScope.() -> Unit = {
        Text(tr("login.close"))
    }

    /**
     * The 18.dp icon and 8.dp spacer keep the gap before the label fixed, whatever the label's
     * length in the current language.
     */
    internal val openLocalAudioLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.LibraryMusic, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(tr("player.queue.open_local_audio"))
    }

    /**
     * commentRetryLabel and commentMoreLabel are text-only RowScope labels for the comment
     * buttons.
     */
    internal val commentRetryLabel: @Composable RowScope.() -> Unit = {
        Text(tr("comment.retry"))
    }

    internal val commentMoreLabel: @Composable RowScope.() -> Unit = {
        Text(tr("comment.more"))
    }

    /**
     * bodyMedium overrides the slot's default style, so this hint is set at a fixed theme role
     * instead.
     */
    internal val replyHint: @Composable () -> Unit = {
        Text(tr("comment.reply_hint"), style = MaterialTheme.typography.bodyMedium)
    }

    internal val replyCancelLabel: @Composable RowScope.() -> Unit = {
        Text(tr("comment.reply_cancel"))
    }

    /**
     * Same icon and key as aboutBackIcon, kept as its own instance.
     */
    internal val artistBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("common.back"))
    }

    /**
     * The 20.dp icon and 7.dp spacer keep the gap before the label fixed in every language.
     */
    internal val artistPlayAllLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(7.dp))
        Text(tr("artist.play_all"))
    }

    /**
     * titleLarge sets this heading below the headlineMedium titles elsewhere in this object.
     */
    internal val artistPopularTitle: @Composable LazyItemScope.() -> Unit = {
        Text(tr("artist.popular"), style = MaterialTheme.typography.titleLarge)
    }

    internal val artistLoading: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("artist.loading"))
    }

    internal val artistEmpty: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("artist.empty"))
    }

    /**
     * Uses playlist.back rather than common.back, so its spoken label can differ from the other
     * back icons.
     */
    internal val playlistBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("playlist.back"))
    }

    internal val playlistOpening: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("playlist.opening"))
    }

    internal val playlistEmpty: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("playlist.empty"))
    }

    /**
     * labelLarge is the Material3 type role for button labels, which keeps this text in line with
     * other buttons.
     */
    internal val locateLabel: @Composable () -> Unit = {
        Text(tr("playlist.locate"), style = MaterialTheme.typography.labelLarge)
    }

    /**
     * Decorative and sized 18.dp, matching the icon in openLocalAudioLabel. The text comes from
     * locateLabel.
     */
    internal val locateIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.MyLocation, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    /**
     * Same icon and key as homeScanIcon, so both scan entry points announce the same text.
     */
    internal val railScanIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.QrCodeScanner, contentDescription = tr("scan.open"))
    }

    internal val railSettingsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Settings, contentDescription = tr("player.open_settings"))
    }

    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text(tr("login.sign_in"))
    }

    /**
     * 27.dp here versus 30.dp in playerPreviousIcon keeps the mini player's skip icons smaller
     * than the full player's.
     */
    internal val miniPlayerPreviousIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipPrevious, contentDescription = tr("player.previous"), modifier = Modifier.size(27.dp))
    }

    internal val miniPlayerNextIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipNext, contentDescription = tr("player.next"), modifier = Modifier.size(27.dp))
    }

    /**
     * 30.dp matches playerNextIcon, so both full-player skip icons are the same size.
     */
    internal val playerPreviousIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipPrevious, contentDescription = tr("player.previous"), modifier = Modifier.size(30.dp))
    }

    internal val playerNextIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipNext, contentDescription = tr("player.next"), modifier = Modifier.size(30.dp))
    }

    /**
     * coverSaveCancelLabel and coverSaveConfirmLabel are paired text-only button labels.
     */
    internal val coverSaveCancelLabel: @Composable RowScope.() -> Unit = {
        Text(tr("cover.save.cancel"))
    }

    internal val coverSaveConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(tr("cover.save.confirm"))
    }

    /**
     * copyCancelLabel and copyConfirmLabel are paired text-only button labels for the song copy
     * prompt.
     */
    internal val copyCancelLabel: @Composable RowScope.() -> Unit = {
        Text(tr("song.copy.cancel"))
    }

    internal val copyConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(tr("song.copy.confirm"))
    }

    /**
     * Same key as settingsLoginCloseLabel, kept as a separate value.
     */
    internal val loginCloseLabel: @Composable RowScope.() -> Unit = {
        Text(tr("login.close"))
    }

    /**
     * A plain composable with no receiver, suited to a text field's label slot. The same holds for
     * passwordLabel, cookieLabel and phoneLabel.
     */
    internal val captchaCodeLabel: @Composable () -> Unit = {
        Text(tr("login.captcha.code"))
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text(tr("login.pw.password"))
    }

    internal val cookieLabel: @Composable () -> Unit = {
        Text(tr("login.cookie.label"))
    }

    internal val phoneLabel: @Composable () -> Unit = {
        Text(tr("login.phone"))
    }

    /**
     * This literal is not passed through tr, so it shows unchanged in every language.
     */
    internal val phonePrefix: @Composable () -> Unit = {
        Text("+86", style = MaterialTheme.typography.labelLarge)
    }

    /**
     * Text-only RowScope label. The key is resolved each time it composes.
     */
    internal val qrRegenerateLabel: @Composable RowScope.() -> Unit = {
        Text(tr("login.qr.regenerate"))
    }
}
