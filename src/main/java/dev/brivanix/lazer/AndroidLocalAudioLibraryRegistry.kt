package dev.brivanix.lazer

import android.content.Context

internal object AndroidLocalAudioLibraryRegistry {
    @Volatile
    private var sharedInstance: AndroidLocalAudioLibraryRepository? = null

    fun get(context: Context): AndroidLocalAudioLibraryRepository =
        synchronized(this) {
            val repository = sharedInstance ?: AndroidLocalAudioLibraryRepository(
                context = context.applicationContext,
            ).also { sharedInstance = it }
            // initialize runs on every get, not just on first creation, so it must tolerate repeat
            // calls.
            repository.initialize()
            repository
        }
}
