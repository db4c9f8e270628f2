package dev.brivanix.lazer

import dev.brivanix.lazer.gateway.NeteaseMusicGateway
import dev.brivanix.lazer.gateway.model.SongComment
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LazerGatewayController(
  internal val gateway: NeteaseMusicGateway,
  private val scope: CoroutineScope,
) {
  private var commentJob: Job? = null
  private var replyJob: Job? = null
  private val commentPages = mutableMapOf<Long, LazerSongCommentState>()

  private companion object

  fun updateReplyDraft(value: String) {
    replyDraft = value.take(500)
  }

  fun sendReply() {
    val songId = comments.songId
    val target = replyTarget ?: return
    val content = replyDraft.trim()
    // The replySending flag blocks a second send while one is in flight.
    if (songId <= 0L || content.isEmpty() || replySending) return
    replySending = true
    replyError = null
    replyJob?.cancel()
    replyJob = scope.launch {
      // runCatching also catches CancellationException, so failure handlers below rethrow it to
      // let cancellation propagate instead of reporting an error.
      val result = runCatching {
        gateway.replyToSongComment(songId, target.commentId, content)
      }
      replySending = false
      result.onSuccess {
        replyTarget = null
        replyDraft = ""
        message = tr("comment.reply_sent")
        // Reloads from offset 0 so the new reply appears.
        requestSongComments(songId, offset = 0, append = false)
      }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        replyError = tr("comment.reply_fail")
      }
    }
  }

  fun toggleCommentLiked(comment: SongComment) {
    val songId = comments.songId
    if (songId <= 0L) return
    if (currentUser == null) {
      openLogin()
      return
    }
    val nextLiked = !comment.liked
    // Update the UI right away; restored below if the request fails.
    patchComment(comment.commentId) {
      it.copy(
        likedCount = likeCountAfter(comment, nextLiked),
        liked = nextLiked,
      )
    }
    scope.launch {
      runCatching {
        gateway.setSongCommentLiked(songId, comment.commentId, nextLiked)
      }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        // Restores the captured original values rather than toggling again.
        patchComment(comment.commentId) {
          it.copy(
            likedCount = comment.likedCount,
            liked = comment.liked,
          )
        }
        message = tr("comment.like_fail")
      }
    }
  }

  private fun likeCountAfter(comment: SongComment, liked: Boolean): Int =
    (comment.likedCount + if (liked) 1 else -1).coerceAtLeast(0)

  private fun patchComment(commentId: Long, transform: (SongComment) -> SongComment) {
    val state = comments
    val hotComments = state.hotComments.map {
      if (it.commentId == commentId) transform(it) else it
    }
    val allComments = state.comments.map {
      if (it.commentId == commentId) transform(it) else it
    }
    comments = state.copy(
      hotComments = hotComments,
      comments = allComments,
    )
  }

  private fun requestSongComments(songId: Long, offset: Int, append: Boolean) {
    if (songId <= 0L) return
    // Cancels the previous load so an older page cannot overwrite a newer one.
    commentJob?.cancel()
    commentJob = scope.launch {
      comments = comments.copy(
        songId = songId,
        isLoading = !append && comments.comments.isEmpty(),
        isLoadingMore = append,
        isEnded = false,
      )
      val result = runCatching {
        gateway.songComments(songId = songId, limit = 20, offset = offset)
      }
      result.onSuccess { page ->
        val updated = LazerSongCommentState(
          songId = songId,
          total = page.total,
          hasMore = page.more,
          hotComments = if (offset == 0) page.hotComments else comments.hotComments,
          comments = if (append) comments.comments + page.comments else page.comments,
        )
        // Cached even when another song is now shown.
        commentPages[songId] = updated
        // Only show the page if the user is still looking at this song.
        if (comments.songId == songId) comments = updated
      }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        // A cancelled job has been replaced by a newer request, so it must not mark this song's
        // list as ended.
        if (isActive && comments.songId == songId) {
          comments = comments.copy(
            isLoading = false,
            isLoadingMore = false,
            isEnded = true,
          )
        }
      }
    }
  }

}
