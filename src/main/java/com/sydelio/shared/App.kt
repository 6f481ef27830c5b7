/*
 * Frames the whole program: it shows the messenger's snackbar messages one after another and
 * switches between a sign-in form and the signed-in content. The switch follows the session
 * monitor's signedIn flow, while the user and account ids are read from the auth manager on each
 * recomposition. Content is shown only when the flow says signed in and both ids are present. On a
 * Shared device, a timer restarted by every user activity signs the user out once it runs out.
 */
package com.sydelio.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.sydelio.core.model.ApiResult
import com.sydelio.core.preference.DeviceMode
import com.sydelio.data.auth.AuthManager
import com.sydelio.desktop.di.AppComponent
import com.sydelio.ui.common.activity.UserActivity
import com.sydelio.ui.common.util.SnackbarMessageDuration
import kotlin.time.Duration.Companion.minutes
import kotlin.uuid.Uuid
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.rememberResourceEnvironment

/** How long a Shared device stays signed in without key or mouse activity. */
val IDLE_SIGN_OUT = 5.minutes

/**
 * The program's frame: the snackbar host for the messenger's messages, and the sign-in form while
 * signed out or [content] for the signed-in user and account. On a Shared device the user is
 * signed out after [IDLE_SIGN_OUT] without activity.
 */
@Composable
fun App(
    component: AppComponent,
    deviceMode: DeviceMode,
    content: @Composable (userId: Uuid, accountId: Uuid) -> Unit,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    val resources = rememberResourceEnvironment()
    // Keyed on the component, so the collector runs as long as App is composed with it.
    // showSnackbar suspends until the snackbar is dismissed or times out, so messages queue and
    // appear one at a time in arrival order.
    LaunchedEffect(component) {
        component.snackbarMessenger().messages.collect { message ->
            val duration = when (message.duration) {
                SnackbarMessageDuration.Short -> SnackbarDuration.Short
                SnackbarMessageDuration.Long -> SnackbarDuration.Long
                SnackbarMessageDuration.Indefinite -> SnackbarDuration.Indefinite
            }
            // The dismiss action is the only way to close an Indefinite message. The text is a
            // string resource resolved in the current resource environment.
            snackbarHostState.showSnackbar(getString(resources, message.text), withDismissAction = true, duration = duration)
        }
    }
    val auth = component.authManager()
    val signedIn by component.sessionMonitor().signedIn.collectAsState()
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // These are read directly, not observed; they are read again when a change of signedIn
            // recomposes this block.
            val userId = auth.userId()
            val accountId = auth.accountId()
            if (signedIn && userId != null && accountId != null) {
                if (deviceMode == DeviceMode.Shared) {
                    // Keyed on the user, so a different user gets a fresh timer. Leaving this
                    // branch on sign-out cancels the timer.
                    LaunchedEffect(userId) {
                        // On each activity, collectLatest cancels the pending delay and starts it
                        // again, so signOut runs only after IDLE_SIGN_OUT with no new activity.
                        UserActivity.lastActivity.collectLatest {
                            delay(IDLE_SIGN_OUT)
                            auth.signOut()
                        }
                    }
                }
                content(userId, accountId)
            } else {
                SignInForm(auth)
            }
        }
    }
}

@Composable
private fun SignInForm(auth: AuthManager) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var signingIn by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Sign in to Scrap Golem", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(email, { email = it }, Modifier.width(320.dp), label = { Text("E-mail") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.width(320.dp), label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button is disabled while a request runs, so one click sends one request. It also
        // stays disabled until an e-mail and a password are entered; an e-mail of only spaces does
        // not count.
        Button(
            onClick = {
                signingIn = true
                scope.launch {
                    // A success gives no error, which clears the message of an earlier failed
                    // attempt. The e-mail is trimmed, but the password is sent as typed.
                    error = (auth.signIn(email.trim(), password) as? ApiResult.OutcomeFailure)?.error
                    signingIn = false
                }
            },
            enabled = !signingIn && email.isNotBlank() && password.isNotEmpty(),
        ) { Text("Sign in") }
    }
}
