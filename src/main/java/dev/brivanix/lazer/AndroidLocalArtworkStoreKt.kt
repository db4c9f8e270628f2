package dev.brivanix.lazer

import android.content.Context

internal fun persistAndroidEmbeddedArtwork(context: Context, bytes: ByteArray): String =
    AndroidLocalArtworkStore.persist(context, bytes)
