/*
 * Hosts two Compose screens, a map list and a map editor, in one navigation graph that shares the
 * application's repository, and keeps a flag on the application set only while this activity is
 * resumed.
 */
package com.norvetro.nrlcaroutemap

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {
    override fun onResume() {
        super.onResume()
        (application as NrlcaApp).recordingActivityResumed = true
    }

    /**
     * The flag is cleared and the gate notified before super.onPause runs, so both already show
     * the activity as backgrounded when the pause proceeds.
     */
    override fun onPause() {
        (application as NrlcaApp).recordingActivityResumed = false
        // Tell the recording start gate that the activity has left the foreground.
        (application as NrlcaApp).recordingStartGate.leaveForeground()
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            NRLCARouteMapTheme {
                val nav = rememberNavController()
                // The repository is owned by the application and shared by both screens.
                val repo = remember { (applicationContext as NrlcaApp).repo }
                NavHost(navController = nav, startDestination = "list") {
                    composable("list") {
                        // Opening a map pushes a route such as editor/42, which the editor pattern
                        // below matches with mapId set to "42".
                        MapListScreen(repo, onOpen = { id -> nav.navigate("editor/$id") })
                    }
                    // If the mapId argument is absent, this destination composes nothing.
                    composable("editor/{mapId}") { backStack ->
                        backStack.arguments?.getString("mapId")?.let { mapId ->
                            MapEditorScreen(repo, mapId, onBack = { nav.popBackStack() })
                        }
                    }
                }
            }
        }
    }
}
