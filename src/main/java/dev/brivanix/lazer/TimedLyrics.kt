/*
 * Turns two lyric text formats into lists of TimedLyricLine sorted by start. parseTimedLrc derives
 * each line's duration from the next line's start. parseTimedWordLyrics keeps the timings written
 * in the text and has timedGlyphs split each word evenly over its code points. mergeTimedLyrics
 * then copies translation text onto lines by start time. Blank or null input gives an empty list.
 */
package dev.brivanix.lazer

/**
 * One lyric line. words is empty for plain LRC lines; translation is joined in by mergeTimedLyrics.
 */
data class TimedLyricLine(
    val startMillis: Long,
    val durationMillis: Long,
    val text: String,
    val words: List<TimedLyricWord> = emptyList(),
    val translation: String? = null,
)

/** One word-timed piece of a line, with its glyphs timed evenly across it. */
data class TimedLyricWord(
    val startMillis: Long,
    val durationMillis: Long,
    val text: String,
    val glyphs: List<TimedLyricGlyph>,
)

data class TimedLyricGlyph(
    val startMillis: Long,
    val durationMillis: Long,
    val text: String,
)

/**
 * Minutes take 1 to 3 digits and seconds 1 or 2, with an optional fraction of 1 to 3 digits after
 * a dot or colon.
 */
private val lrcTimeTag = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
private val wordLineHeader = Regex("""^\[(\d+),(\d+)]""")
private val wordTiming = Regex("""\((\d+),(\d+),\d+\)""")

/**
 * Reads "[mm:ss.xx]text" lines; a line may carry several time tags. Tags that are not times
 * ([ar:…]) and lines without text are skipped. Each line lasts until the next one starts.
 */
fun parseTimedLrc(text: String?): List<TimedLyricLine> {
    if (text.isNullOrBlank()) return emptyList()
    val timed = text.lineSequence().flatMap { raw ->
        val line = raw.trim()
        var rest = line
        val times = mutableListOf<Long>()
        while (true) {
            // matchAt anchors at the start of rest, so only leading tags count:
            // [00:12.5][01:02.30]Hi yields 12500 and 62300, each with the text Hi.
            val match = lrcTimeTag.matchAt(rest, 0) ?: break
            val (minutes, seconds, fraction) = match.destructured
            // The fraction scales by its digit count: 5 means 500 ms, 30 means 300 ms and 123
            // means 123 ms.
            val millis = when (fraction.length) {
                0 -> 0L
                1 -> fraction.toLong() * 100
                2 -> fraction.toLong() * 10
                else -> fraction.toLong()
            }
            times += (minutes.toLong() * 60 + seconds.toLong()) * 1000 + millis
            rest = rest.substring(match.range.last + 1)
        }
        val lyric = rest.trim()
        if (lyric.isEmpty()) emptySequence() else times.asSequence().map { it to lyric }
    }.sortedBy { it.first }.toList()
    return timed.mapIndexed { index, (start, lyric) ->
        val next = timed.getOrNull(index + 1)?.first
        TimedLyricLine(start, if (next != null) next - start else 0L, lyric)
    }
}

/**
 * Reads word-timed lines: "[lineStart,lineDuration](wordStart,wordDuration,0)word…". Lines that are
 * not of that form (such as JSON credit lines) are skipped.
 */
fun parseTimedWordLyrics(text: String?): List<TimedLyricLine> {
    if (text.isNullOrBlank()) return emptyList()
    return text.lineSequence().mapNotNull { raw ->
        val line = raw.trim()
        val header = wordLineHeader.find(line) ?: return@mapNotNull null
        val body = line.substring(header.range.last + 1)
        val timings = wordTiming.findAll(body).toList()
        val words = timings.mapIndexedNotNull { index, timing ->
            val end = timings.getOrNull(index + 1)?.range?.first ?: body.length
            val word = body.substring(timing.range.last + 1, end)
            if (word.isEmpty()) return@mapIndexedNotNull null
            val start = timing.groupValues[1].toLong()
            val duration = timing.groupValues[2].toLong()
            TimedLyricWord(start, duration, word, timedGlyphs(word, start, duration))
        }
        val lyric = words.joinToString("") { it.text }
        if (lyric.isBlank()) null
        else TimedLyricLine(header.groupValues[1].toLong(), header.groupValues[2].toLong(), lyric, words)
    }.sortedBy { it.startMillis }.toList()
}

private fun timedGlyphs(word: String, start: Long, duration: Long): List<TimedLyricGlyph> {
    // Code points keep surrogate pairs whole. Words reaching here are never empty, so the division
    // below never divides by zero.
    val glyphs = word.codePoints().toArray().map { String(Character.toChars(it)) }
    val each = duration / glyphs.size
    return glyphs.mapIndexed { index, glyph ->
        val glyphStart = start + each * index
        // The last glyph takes the remainder: abc at 1000 for 100 ms gives 33, 33 and 34 ms,
        // starting at 1000, 1033 and 1066.
        val glyphDuration = if (index == glyphs.lastIndex) start + duration - glyphStart else each
        TimedLyricGlyph(glyphStart, glyphDuration, glyph)
    }
}

/**
 * Joins each translation line to the original line nearest in time, within half a second.
 */
fun mergeTimedLyrics(lines: List<TimedLyricLine>, translations: List<TimedLyricLine>): List<TimedLyricLine> {
    if (translations.isEmpty()) return lines
    return lines.map { line ->
        val match = translations.minByOrNull { kotlin.math.abs(it.startMillis - line.startMillis) }
        // The bound is inclusive: a line at 12500 takes a translation at 13000 but not one at
        // 13100. On ties, minByOrNull keeps the first translation in the list.
        if (match != null && kotlin.math.abs(match.startMillis - line.startMillis) <= 500L) {
            line.copy(translation = match.text)
        } else {
            line
        }
    }
}

/** A blank or missing artwork URL gives null. */
fun normalizedArtworkUrl(url: String?): String? = url?.trim()?.takeIf { it.isNotEmpty() }
