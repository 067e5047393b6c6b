/*
 * Shows the recorder's status message in a Compose panel, and lets the user start or stop a route
 * recording, review saved and damaged recordings, open Android settings and delete recordings
 * after confirming. State comes from the app-wide recorder's flow, so each update the recorder
 * posts redraws the panel. Start is gated: location permission first, then on API 33+ notification
 * visibility, and only then is the service asked to start. Delete is two steps: a button sets the
 * pending id, and a dialog confirms it.
 */
package com.norvetro.nrlcaroutemap

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.Date

@Composable
fun RecordingPanel(mapId: String? = null, showTrail: ((RecordedTrace?) -> Unit)? = null) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not an NrlcaApp.
    val app = context.applicationContext as NrlcaApp
    val recorder = app.recordings
    val state by recorder.state.collectAsState()
    // Holds the id waiting for confirmation, either a history row id or a damaged id; null means
    // no dialog is shown.
    var deleting by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }
    // Both permission callbacks ignore the grant result and only post a message, so answering a
    // prompt never starts recording; the user must tap Start again.
    val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        recorder.postMessage("Notification permission checked; no recording started automatically. Allow notifications, then tap Start explicitly.")
    }
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        recorder.postMessage("Location permission updated; tap Start explicitly. No recording was automatically started.")
    }

    Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
        // A polite live region makes accessibility services announce each new status message
        // without interrupting speech.
        Text(state.message, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        val active = state.active
        if (active != null) {
            Text("Recording ${active.routeName}: ${active.points.size} saved samples. Keeps recording while this app is unfocused or locked, subject to Android and GPS availability.")
            // Stop goes through the service; if sending that request throws, the recorder is
            // stopped directly so the active recording still ends.
            TextButton(onClick = {
                try { RouteRecordingService.requestStop(context, active.id) }
                catch (_: Exception) {
                    recorder.stop(active.id)
                    recorder.postMessage("Recording is OFF. Android could not receive the Stop action; saved samples were kept.")
                }
            }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)) { Text("Stop recording") }
        } else if (mapId != null) {
            // The notification channel is prepared on every tap, before the permission checks run.
            TextButton(onClick = {
                RouteRecordingService.prepareNotificationChannel(context)
                if (LocationTracker(context).permission() == LocationPermission.NONE) {
                    recorder.postMessage("Allow location, then tap Start recording again.")
                    locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                } else if (Build.VERSION.SDK_INT >= 33 && !RouteRecordingService.notificationVisible(context)) {
                    recorder.postMessage("This app requires visible recording notifications. Allow them in Android settings if previously denied; tap Start again afterward.")
                    notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else RouteRecordingService.requestStart(context, app, mapId)
            }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)) { Text("Start recording") }
        }
        TextButton(onClick = { expanded = !expanded }, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) {
            // The label counts both lists, for example "Review saved recordings (4; 1 damaged)".
            Text("${if (expanded) "Hide" else "Review"} saved recordings (${state.history.size}; ${state.damaged.size} damaged)")
        }
        if (expanded) {
            // The height cap plus scrolling keeps a long history within 240dp instead of pushing
            // the rest of the screen down.
            Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                TextButton(onClick = { try { context.startActivity(RouteRecordingService.notificationSettings(context)) } catch (_: Exception) { recorder.postMessage("Recording notification settings are unavailable here; use Android app settings.") } }, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) { Text("Manage recording notifications in Android settings") }
                TextButton(onClick = { try { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))) } catch (_: Exception) { recorder.postMessage("App permission settings are unavailable here.") } }, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) { Text("Review app permissions (location, notifications)") }
                Text("Map edits save locally automatically. A recording is separate private history, not pins or a portable map export. Saving never downloads offline tiles.")
                if (showTrail != null) TextButton(onClick = { showTrail(null) }, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) { Text("Hide trail") }
                state.history.forEach { row ->
                    Text("${row.routeName} • ${Date(row.startedMillis)} • ${row.points.size} samples • ${if (row.status == TraceStatus.ACTIVE && state.active?.id != row.id) "INTERRUPTED (checkpoint not updated)" else row.status.name}: ${row.message}")
                    // Show trail is offered only for rows whose route belongs to the map passed
                    // in.
                    if (showTrail != null && row.route.mapId == mapId) TextButton(onClick = { showTrail(row) }, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) { Text("Show trail") }
                    // The running recording gets no Delete button, so it cannot be removed while
                    // samples are still being added.
                    if (row.id != state.active?.id) TextButton(onClick = { deleting = row.id }, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) { Text("Delete") }
                }
                // Damaged entries are bare ids with no decoded row, so only the id can be shown.
                state.damaged.forEach { id ->
                    Text("Damaged recording $id retained; its samples could not be decoded. It blocks new recording until reviewed/deleted explicitly.")
                    TextButton(onClick = { deleting = id }, modifier = Modifier.defaultMinSize(minHeight = 48.dp)) { Text("Delete damaged recording") }
                }
            }
        }
    }
    // Confirming deletes the recording, closes the dialog and hides whatever trail is shown, even
    // if it belongs to another recording. Keep or dismissing the dialog only clears the pending
    // id.
    deleting?.let { id ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { TextButton(onClick = { recorder.delete(id); deleting = null; showTrail?.invoke(null) }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { deleting = null }, modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)) { Text("Keep") } },
            title = { Text("Delete recording?") },
            text = { Text("This removes this private recording from the app's local storage only.") },
        )
    }
}
