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
object `ComposableSingletons$LazerAppKt` {
    /**
     * Each value here is built once, when this object is first used, and is then shared by every
     * caller. Nothing from a screen's state can be captured here; anything per-screen belongs to
     * the caller. The tr call runs inside the body, so the text is looked up each time the lambda
     * composes, not frozen when the object is first set up.
     */
    internal val `lambda$492228006`: @Composable () -> Unit = {
        Icon(Icons.Outlined.QrCodeScanner, contentDescription = tr("scan.open"))
    }

    internal val `lambda$2035820445`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Headphones, contentDescription = tr("listen_together.open"))
    }

    internal val `lambda$-768578146`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Settings, contentDescription = tr("player.open_settings"))
    }

    /**
     * The LazyItemScope receiver means this can only be passed where lazy list item content is
     * expected. Changing the receiver type breaks every such call site.
     */
    internal val `lambda$-483178765`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("home.preparing"))
    }

    internal val `lambda$-1084652260`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("home.empty"))
    }

    internal val `lambda$-955003240`: @Composable LazyItemScope.() -> Unit = {
        Text(tr("search.title"), style = MaterialTheme.typography.headlineMedium)
    }

    internal val `lambda$-2127475064`: @Composable () -> Unit = {
        Text(tr("search.hint"))
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it
     * and announce nothing for it.
     */
    internal val `lambda$-1256653465`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    internal val `lambda$983029904`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("search.empty"))
    }

    internal val `lambda$856932537`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("search.searching"))
    }

    internal val `lambda$-1727383912`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("search.no_results"))
    }

    /**
     * The RowScope receiver fits slots whose content is laid out as a row, such as Material3
     * button content. The text is that row's only child.
     */
    internal val `lambda$2000911720`: @Composable RowScope.() -> Unit = {
        Text(tr("library.local.add_folder"))
    }

    internal val `lambda$785121809`: @Composable RowScope.() -> Unit = {
        Text(tr("library.local.scan"))
    }

    internal val `lambda$1453782002`: @Composable RowScope.() -> Unit = {
        Text(tr("library.local.remove_folder"))
    }

    internal val `lambda$1637196573`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = tr("library.local.scan_failed"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    internal val `lambda$-695636076`: @Composable LazyItemScope.() -> Unit = {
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
    internal val `lambda$-1968558878`: @Composable LazyItemScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            QuietState(tr("library.local.empty"))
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

    internal val `lambda$210189280`: @Composable () -> Unit = {
        Text(tr("library.local.search"))
    }

    internal val `lambda$288310369`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, contentDescription = null)
    }

    internal val `lambda$1196349886`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.local.no_results"))
    }

    internal val `lambda$2023187919`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.syncing"))
    }

    internal val `lambda$-2022500976`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.empty"))
    }

    internal val `lambda$-1763438338`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("library.continue"))
    }

    /**
     * The spacer fixes a 6.dp gap between the headline and the subtitle under it.
     */
    internal val `lambda$-2042381392`: @Composable LazyItemScope.() -> Unit = {
        Text(tr("me.title"), style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            text = tr("me.sub"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    internal val `lambda$-621758928`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("me.my_playlists"), tr("me.playlist.sub"))
    }

    internal val `lambda$1820556175`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.syncing"))
    }

    internal val `lambda$-419693754`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("library.empty"))
    }

    internal val `lambda$287441053`: @Composable RowScope.() -> Unit = {
        Text(tr("me.view_library"))
    }

    /**
     * This lambda holds only the icon, so its description is the only label a screen reader gets
     * from it.
     */
    internal val `lambda$-1320962033`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("common.back"))
    }

    internal val `lambda$497594144`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.appearance"))
    }

    internal val `lambda$576986406`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.playback"))
    }

    internal val `lambda$-562917080`: @Composable RowScope.() -> Unit = {
        Text(tr("settings.hifi.usb_uac.refresh"))
    }

    internal val `lambda$-2045152006`: @Composable RowScope.() -> Unit = {
        Text(tr("settings.hifi.usb_uac.down"))
    }

    internal val `lambda$1977502321`: @Composable RowScope.() -> Unit = {
        Text(tr("settings.hifi.usb_uac.up"))
    }

    internal val `lambda$-581653983`: @Composable RowScope.() -> Unit = {
        Text(tr("settings.equalizer.edit"))
    }

    internal val `lambda$1565333604`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.lyrics"))
    }

    internal val `lambda$942130027`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.storage"))
    }

    internal val `lambda$1259699075`: @Composable LazyItemScope.() -> Unit = {
        SectionTitle(tr("settings.account"))
    }

    internal val `lambda$780885431`: @Composable RowScope.() -> Unit = {
        Text(tr("settings.equalizer.close"))
    }

    internal val `lambda$-1582956231`: @Composable RowScope.() -> Unit = {
        Text(tr("settings.equalizer.reset"))
    }

    internal val `lambda$-48494391`: @Composable () -> Unit = {
        Text(tr("settings.equalizer.title"))
    }

    internal val `lambda$-1974834000`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("common.back"))
    }

    internal val `lambda$-518007503`: @Composable RowScope.() -> Unit = {
        Text(tr("settings.cookie.copy"))
    }

    internal val `lambda$-83453619`: @Composable RowScope.() -> Unit = {
        Text(tr("login.close"))
    }

    /**
     * The 18.dp icon and 8.dp spacer keep the gap before the label fixed, whatever the label's
     * length in the current language.
     */
    internal val `lambda$-296362008`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.LibraryMusic, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(tr("player.queue.open_local_audio"))
    }

    internal val `lambda$344321990`: @Composable RowScope.() -> Unit = {
        Text(tr("comment.retry"))
    }

    internal val `lambda$-598993680`: @Composable RowScope.() -> Unit = {
        Text(tr("comment.more"))
    }

    internal val `lambda$126524393`: @Composable () -> Unit = {
        Text(tr("comment.reply_hint"), style = MaterialTheme.typography.bodyMedium)
    }

    internal val `lambda$-1607909695`: @Composable RowScope.() -> Unit = {
        Text(tr("comment.reply_cancel"))
    }

    internal val `lambda$166594723`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("common.back"))
    }

    /**
     * The 20.dp icon and 7.dp spacer keep the gap before the label fixed in every language.
     */
    internal val `lambda$-1857344554`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(7.dp))
        Text(tr("artist.play_all"))
    }

    internal val `lambda$-2029639891`: @Composable LazyItemScope.() -> Unit = {
        Text(tr("artist.popular"), style = MaterialTheme.typography.titleLarge)
    }

    internal val `lambda$988916333`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("artist.loading"))
    }

    internal val `lambda$-1833678236`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("artist.empty"))
    }

    internal val `lambda$-2081998797`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("playlist.back"))
    }

    internal val `lambda$-2063393542`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("playlist.opening"))
    }

    internal val `lambda$895216099`: @Composable LazyItemScope.() -> Unit = {
        QuietState(tr("playlist.empty"))
    }

    /**
     * labelLarge is the Material3 type role for button labels, which keeps this text in line with
     * other buttons.
     */
    internal val `lambda$-748318309`: @Composable () -> Unit = {
        Text(tr("playlist.locate"), style = MaterialTheme.typography.labelLarge)
    }

    internal val `lambda$1942645114`: @Composable () -> Unit = {
        Icon(Icons.Outlined.MyLocation, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    internal val `lambda$488340680`: @Composable () -> Unit = {
        Icon(Icons.Outlined.QrCodeScanner, contentDescription = tr("scan.open"))
    }

    internal val `lambda$-561976191`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Settings, contentDescription = tr("player.open_settings"))
    }

    internal val `lambda$-228348855`: @Composable RowScope.() -> Unit = {
        Text(tr("login.sign_in"))
    }

    internal val `lambda$1980045197`: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipPrevious, contentDescription = tr("player.previous"), modifier = Modifier.size(27.dp))
    }

    internal val `lambda$-1900469099`: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipNext, contentDescription = tr("player.next"), modifier = Modifier.size(27.dp))
    }

    internal val `lambda$797173534`: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipPrevious, contentDescription = tr("player.previous"), modifier = Modifier.size(30.dp))
    }

    internal val `lambda$1567797286`: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipNext, contentDescription = tr("player.next"), modifier = Modifier.size(30.dp))
    }

    internal val `lambda$75942652`: @Composable RowScope.() -> Unit = {
        Text(tr("cover.save.cancel"))
    }

    internal val `lambda$-1930738646`: @Composable RowScope.() -> Unit = {
        Text(tr("cover.save.confirm"))
    }

    internal val `lambda$-20859450`: @Composable RowScope.() -> Unit = {
        Text(tr("song.copy.cancel"))
    }

    internal val `lambda$-827415948`: @Composable RowScope.() -> Unit = {
        Text(tr("song.copy.confirm"))
    }

    internal val `lambda$-1267953353`: @Composable RowScope.() -> Unit = {
        Text(tr("login.close"))
    }

    internal val `lambda$-224451276`: @Composable () -> Unit = {
        Text(tr("login.captcha.code"))
    }

    internal val `lambda$1895063835`: @Composable () -> Unit = {
        Text(tr("login.pw.password"))
    }

    internal val `lambda$72190962`: @Composable () -> Unit = {
        Text(tr("login.cookie.label"))
    }

    internal val `lambda$-791699685`: @Composable () -> Unit = {
        Text(tr("login.phone"))
    }

    /**
     * This literal is not passed through tr, so it shows unchanged in every language.
     */
    internal val `lambda$-2098842083`: @Composable () -> Unit = {
        Text("+86", style = MaterialTheme.typography.labelLarge)
    }

    internal val `lambda$2146775551`: @Composable RowScope.() -> Unit = {
        Text(tr("login.qr.regenerate"))
    }
}
