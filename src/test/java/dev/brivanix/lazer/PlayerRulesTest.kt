/*
 * Calls the queue drag's drop handler and the lyrics sheet's hold handler directly on Compose
 * state holders, with no UI, and checks the state they leave behind.
 */
package dev.brivanix.lazer

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The rules under the queue drag and the lyrics sheet's hold. */
class PlayerRulesTest {
    private val tracks = (1L..5L).map { LazerTrack(it, "t$it", "a") }

    @Test
    fun aDragDropsByWholeRowsWithinTheListAndAlwaysClears() {
        val moves = mutableListOf<Pair<Int, Int>>()
        // Drops a drag from row from by offset pixels and returns the state left behind. moves
        // collects every move the handler asks for.
        fun drop(from: Int, offset: Float, rowHeight: Float = 60f): Pair<Int?, Float> {
            val dragged = mutableStateOf<Int?>(from)
            val dragOffset = mutableFloatStateOf(offset)
            finishDrag({ a, b -> moves += a to b }, dragged, rowHeight, tracks, dragOffset)
            return dragged.value to dragOffset.floatValue
        }
        // 130 px over 60 px rows is two whole rows, so row 1 moves to 3, and both the dragged row
        // and the offset are cleared.
        assertEquals(null to 0f, drop(1, 130f))
        // Offsets past either end clamp to the list: 3 + 8 rows stops at 4, and 1 − 6 rows stops
        // at 0. Under a whole row, or with a zero row height, nothing moves.
        drop(3, 500f)
        drop(1, -400f)
        drop(2, 20f)
        drop(2, 130f, rowHeight = 0f)
        assertEquals(listOf(1 to 3, 3 to 4, 1 to 0), moves)
    }

    @Test
    fun holdingKeepsTheLinesWhereTheyShowAndASecondHoldKeepsTheHandScroll() = runBlocking {
        val motion = LyricLineMotionField().apply { scroll.snapTo(900f) }
        val follow = mutableStateOf(true)
        val scroll = mutableFloatStateOf(0f)
        val dragging = mutableStateOf(true)
        val velocity = mutableFloatStateOf(1200f)
        val manualAt = mutableLongStateOf(0L)
        fun hold() = holdSheetForSelection(motion, follow, mutableIntStateOf(4), mutableFloatStateOf(700f), scroll, dragging, velocity, manualAt)
        hold()
        assertEquals(700f, scroll.floatValue)
        assertEquals(4, motion.activeIndex)
        assertFalse(follow.value || dragging.value)
        assertEquals(0f, velocity.floatValue)
        scroll.floatValue = 120f
        hold()
        assertEquals(120f, scroll.floatValue)
    }
}
