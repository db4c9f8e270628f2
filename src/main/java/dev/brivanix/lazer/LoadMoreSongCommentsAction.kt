package dev.brivanix.lazer

private class LoadMoreSongCommentsAction(
    private val controller: LazerGatewayController
) : () -> Unit {
    /**
     * Each invocation requests one more page of song comments from the controller.
     */
    override fun invoke() {
        controller.loadMoreSongComments()
    }
}

/** The load-more action, for the comments sheet in LazerPlayerScreens.kt. */
internal fun loadMoreSongCommentsAction(controller: LazerGatewayController): () -> Unit =
    LoadMoreSongCommentsAction(controller)
