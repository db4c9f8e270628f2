package dev.brivanix.lazer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object LazerAudioLevels {
  /**
   * Null means no levels are available; clear() returns to it.
   */
  private val mutableLevels = MutableStateFlow<List<Float>?>(null)
  val levels = mutableLevels.asStateFlow()

  fun publish(values: List<Float>) {
    mutableLevels.value = values
  }

  fun clear() {
    mutableLevels.value = null
  }
}
