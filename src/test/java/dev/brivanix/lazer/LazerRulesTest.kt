/*
 * Checks the pure rules without a running app: timed and word-timed lyric parsing, translation
 * merging, value normalising, translation map validation, and the mapping of gateway songs and
 * playlists into app models. Each test compares whole lists, so one assertion covers ordering,
 * dropping and rounding together.
 */
package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.model.Album
import dev.brivanix.lazer.gateway.model.Artist
import dev.brivanix.lazer.gateway.model.Playlist
import dev.brivanix.lazer.gateway.model.Song
import dev.brivanix.lazer.gateway.model.UserProfile
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The pure rules the state jobs rest on: lyrics, normalising, translations, model mapping. */
class LazerRulesTest {
    @Test
    fun timedLrc() {
        // Tags without a time, such as the ar line, give no lines, and neither does the text-less
        // [00:03] line. A line with two stamps gives two lines, text is trimmed, and lines come
        // out sorted by start. Fractions scale by their digits: .5 is 500 ms, .02 is 20 ms and
        // .250 is 250 ms.
        val lines = parseTimedLrc("[ar:Someone]\n[00:05.5][01:00.250]again\n[00:01.02] first \n[00:03]\n")
        assertEquals(listOf(1_020L, 5_500L, 60_250L), lines.map { it.startMillis })
        assertEquals(listOf("first", "again", "again"), lines.map { it.text })
        // Each duration runs to the next kept line: 5_500 - 1_020 = 4_480 and 60_250 - 5_500 =
        // 54_750, and the last line gets 0.
        assertEquals(listOf(4_480L, 54_750L, 0L), lines.map { it.durationMillis })
        assertEquals(emptyList<TimedLyricLine>(), parseTimedLrc(null))
    }

    @Test
    fun timedWordLyrics() {
        // The JSON header line and the [100,50] line with no words are dropped, leaving one line.
        // Its word ab, 500 ms from 2_000, is split evenly over its two glyphs: a at 2_000 and b at
        // 2_250, 250 ms each.
        val lines = parseTimedWordLyrics("{\"t\":0,\"c\":[]}\n[2000,900](2000,500,0)ab(2500,400,0)c\n[100,50]")
        val line = lines.single()
        assertEquals("abc", line.text)
        assertEquals(2_000L to 900L, line.startMillis to line.durationMillis)
        assertEquals(listOf(2_000L to 250L, 2_250L to 250L), line.words[0].glyphs.map { it.startMillis to it.durationMillis })
        assertEquals(listOf("c"), line.words[1].glyphs.map { it.text })
    }

    @Test
    fun translationsJoinTheNearestLineWithinHalfASecond() {
        // The first translation is 400 ms from its line and joins it. The second is 600 ms away,
        // over the half second, so two stays untranslated.
        val original = parseTimedLrc("[00:01.00]one\n[00:05.00]two")
        val merged = mergeTimedLyrics(original, parseTimedLrc("[00:01.40]eins\n[00:05.60]zwei"))
        assertEquals(listOf("eins", null), merged.map { it.translation })
    }

    @Test
    fun normalising() {
        // The follow delay clamps to 0..3_000 and rounds to 100 ms, so 1_250 goes up to 1_300.
        // Font size clamps to 16..40. Blur maps NaN to 0.5 and clamps to 0..1. The tip index
        // wraps: 9 gives 0 and -2 gives 9.
        assertEquals(listOf(0L, 1_300L, 3_000L), listOf(-5L, 1_250L, 9_999L).map(::normalizeLyricFollowDelayMillis))
        assertEquals(listOf(16, 22, 40), listOf(3, 22, 99).map(::normalizeLyricFontSizeSp))
        assertEquals(listOf(0.5f, 0f, 0.3f, 1f), listOf(Float.NaN, -1f, 0.3f, 7f).map(::normalizeBackgroundImageBlurIntensity))
        assertEquals(listOf(0, 9), listOf(9, -2).map(::nextLazerLibraryTipIndex))
    }

    @Test
    fun shippedTranslationsAreComplete() {
        // The path is relative, so it resolves against the directory the tests run from.
        val root = Json.parseToJsonElement(
            File("src/main/resources/composeResources/lazer.shared.generated.resources/files/translations.json").readText(),
        ).jsonObject
        validateTranslationMaps(LazerLanguage.entries.associateWith { language ->
            root.getValue(language.code).jsonObject.mapValues { it.value.jsonPrimitive.content }
        })
    }

    @Test
    fun translationMapsAreValidated() {
        val full = LazerLanguage.entries.associateWith { mapOf("a" to "A", "b" to "B") }
        validateTranslationMaps(full)
        // Validation throws when a language is missing, when one language has fewer keys than the
        // others, or when a value is blank.
        assertThrows(IllegalArgumentException::class.java) { validateTranslationMaps(full - LazerLanguage.JAPANESE) }
        assertThrows(IllegalArgumentException::class.java) {
            validateTranslationMaps(full + (LazerLanguage.ENGLISH to mapOf("a" to "A")))
        }
        assertThrows(IllegalArgumentException::class.java) {
            validateTranslationMaps(full + (LazerLanguage.ENGLISH to mapOf("a" to "A", "b" to " ")))
        }
        // install changes process-wide state that later tr calls read. {0} and {1} take the
        // arguments by position, and a key with no entry comes back unchanged.
        LazerI18n.install(full + (LazerLanguage.ENGLISH to mapOf("a" to "{0} of {1}", "b" to "B")))
        LazerI18n.switchLanguage(LazerLanguage.ENGLISH)
        assertEquals("3 of 4", tr("a", 3, 4))
        assertEquals("missing", tr("missing"))
    }

    @Test
    fun songAndPlaylistMapping() {
        val song = Song(
            id = 9L,
            name = "Name",
            artists = listOf(Artist(1L, "A"), Artist(0L, "B"), Artist(2L, "")),
            album = Album("Al", " "),
            translations = listOf(" Name ", "T1", "T1", ""),
        ).toLazerTrack()
        // Artist names are joined with " / " even when a name is empty, but only an artist with a
        // non-zero id and a name becomes a ref. Translations drop blanks, duplicates and any equal
        // to the trimmed name, which leaves T1. A blank album picture gives no cover.
        assertEquals("A / B / ", song.artist)
        assertEquals(listOf(1L), song.artistRefs.map { it.id })
        assertEquals("T1", song.rawTranslations)
        assertNull(song.coverUrl)
        val liked = Playlist(id = 3L, name = "x", creator = UserProfile(nickname = ""), description = "d", picUrl = "p", specialType = 5)
            .toLazerPlaylist()
        // With an empty nickname the creator falls back to the description, and specialType 5
        // marks the liked-songs playlist.
        assertEquals(listOf("d", "p", "true"), listOf(liked.creator, liked.coverUrl, liked.isLikedSongsPlaylist.toString()))
    }
}
