/*
 * Chooses one of three exclusive control sets from login state and room id, shown under a circular
 * headphones badge. It holds no state: the invite text comes in as a parameter, and every action
 * leaves through a callback, so the caller owns room and input state.
 */
package dev.brivanix.lazer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Headphones
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Listen-together controls: a sign-in prompt when logged out, create and
 * join controls when not in a room, and a share button once in a room.
 */
@Composable
internal fun ProfileListenTogether(
    loggedIn: Boolean,
    roomId: String?,
    inviteInput: String,
    onLoginClicked: () -> Unit,
    onNewRoomClicked: () -> Unit,
    onRoomIdChanged: (String) -> Unit,
    onJoinClicked: () -> Unit,
    onShareClicked: () -> Unit,
) {
    Column {
        Surface(shape = CircleShape) {
            // Box centers the icon; with no size set, the circle just wraps the 22dp icon.
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Headphones, contentDescription = null, modifier = Modifier.size(22.dp))
            }
        }
        // Login is checked first, so a non-null roomId is ignored while logged out.
        if (!loggedIn) {
            Button(onClick = onLoginClicked) {
                Text(tr("listen_together.login_action"))
            }
        } else if (roomId == null) {
            Button(onClick = onNewRoomClicked) {
                Text(tr("listen_together.create"))
            }
            // The field is controlled, so typed text reaches onRoomIdChanged and appears only once
            // the caller passes it back as inviteInput.
            OutlinedTextField(
                value = inviteInput,
                onValueChange = onRoomIdChanged,
                placeholder = { Text(tr("listen_together.invite_placeholder")) },
                leadingIcon = { Icon(Icons.Outlined.Link, contentDescription = null) },
            )
            // Join stays enabled even for empty input, so any check on the invite text is left to
            // onJoinClicked.
            Button(onClick = onJoinClicked) {
                Text(tr("listen_together.join"))
            }
        } else {
            // Reached only when logged in with a non-null roomId, including an empty string.
            Button(onClick = onShareClicked) {
                Icon(Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                // Separates icon and label, which sit in the button's horizontal content row.
                Spacer(Modifier.width(8.dp))
                Text(tr("listen_together.share"))
            }
        }
    }
}
