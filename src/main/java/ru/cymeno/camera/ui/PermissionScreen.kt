/*
 * Shows a full-screen prompt that explains the app's permissions and asks for them, then hands
 * control back through onGranted once the essential ones are held. The button starts a
 * multi-permission request built by Permissions.requestSet. Both the request's result callback and
 * every ON_RESUME re-read the grant state into shared Compose state, and call onGranted when the
 * essential permissions are present. After a request comes back with them still missing, the
 * screen switches to a blocked mode in which the button opens the system app settings page.
 * Returning from that page fires ON_RESUME, which checks the grants again.
 */
package ru.cymeno.camera.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.cymeno.camera.R

@Composable
fun PermissionScreen(
    onGranted: () -> Unit,
) {
    val context = LocalContext.current
    // Set to true after any request returns, whatever the outcome, so it only means "denied" when
    // paired with !hasEssential. Because it is held by remember, it resets to false if this screen
    // leaves composition.
    val blocked = remember { mutableStateOf(false) }
    // Both grant flags are read once at first composition; after that only the resume observer and
    // the launcher callback update them.
    val hasEssential = remember { mutableStateOf(Permissions.essentialGranted(context)) }
    val notifOk = remember { mutableStateOf(Permissions.notificationsGranted(context)) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner gets a fresh observer and the old one is removed. If
    // the lifecycle is already resumed when the observer is added, the lifecycle library replays
    // ON_RESUME to it at once. onGranted can therefore run right away, and then again on each
    // later resume and result, so callers must tolerate repeated calls.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasEssential.value = Permissions.essentialGranted(context)
                notifOk.value = Permissions.notificationsGranted(context)
                if (hasEssential.value) onGranted()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The callback ignores the result map it receives and re-queries Permissions instead. The
    // recorded state therefore matches what essentialGranted reports, including grants made
    // outside this request.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        blocked.value = true
        hasEssential.value = Permissions.essentialGranted(context)
        notifOk.value = Permissions.notificationsGranted(context)
        if (hasEssential.value) onGranted()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ink)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                text = stringResource(R.string.app_name),
                color = Paper,
                fontSize = 28.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.permission_title),
                color = Muted,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.permission_body),
                color = Paper,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            )
            Spacer(Modifier.height(28.dp))
            PermissionRow(
                stringResource(R.string.permission_camera_title),
                stringResource(R.string.permission_camera_body),
            )
            PermissionRow(
                stringResource(R.string.permission_mic_title),
                stringResource(R.string.permission_mic_body),
            )
            PermissionRow(
                stringResource(R.string.permission_notifications_title),
                stringResource(R.string.permission_notifications_body),
            )
            // VERSION_CODES.P is API 28, so the storage row appears only on API 28 and lower. This
            // only affects what is listed; requestSet decides what is actually requested.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                PermissionRow(
                    stringResource(R.string.permission_storage_title),
                    stringResource(R.string.permission_storage_body),
                )
            }
            // The warning appears only after at least one request has returned with essential
            // permissions still missing. It uses the same condition as the button's action and
            // label.
            if (blocked.value && !hasEssential.value) {
                Spacer(Modifier.height(18.dp))
                Text(
                    text = stringResource(R.string.permission_blocked),
                    color = RecordRed,
                    fontSize = 15.sp,
                )
            }
        }
        Button(
            onClick = {
                // Once a request was denied, only the app settings screen can grant it
                if (blocked.value && !hasEssential.value) {
                    // The package URI is built from context.packageName, so the settings page
                    // opens on this app's own details screen rather than a generic list.
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    )
                    context.startActivity(intent)
                } else {
                    launcher.launch(Permissions.requestSet(context))
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Paper,
                contentColor = Ink,
            ),
        ) {
            // The label uses the same blocked condition as onClick, so "settings" text always
            // pairs with opening settings and "continue" text with launching the request.
            Text(
                if (blocked.value && !hasEssential.value)
                    stringResource(R.string.permission_settings)
                else
                    stringResource(R.string.permission_continue),
                modifier = Modifier.padding(vertical = 8.dp),
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Notifications are treated as optional: onGranted does not wait for them, and this hint
        // appears only when the essential permissions are held but notifications are not.
        if (!notifOk.value && hasEssential.value) {
            Text(
                stringResource(R.string.permission_notifications_banner),
                color = Muted,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Draws one bullet row: a small red dot followed by a bold title and a muted body, with 16dp below
 * each row to space the list.
 */
@Composable
private fun PermissionRow(title: String, body: String) {
    Row(
        modifier = Modifier.padding(bottom = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // An 8dp square with a 4dp corner radius (half of 8) renders as a circle. The 6dp top
        // padding lowers the dot toward the title's first line.
        Spacer(
            modifier = Modifier
                .padding(top = 6.dp)
                .width(8.dp)
                .height(8.dp)
                .background(RecordRed, RoundedCornerShape(4.dp)),
        )
        Column(
            modifier = Modifier.padding(start = 12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(title, color = Paper, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = Muted, fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}
