/*
 * Hosts the app's single Compose UI and picks, from LicenseStore, one of three states: an expiry
 * screen when the gate reports BLOCKED, a consent screen until consent is given, or a navigation
 * graph of camera, result, history and settings screens. onCreate reads both licence flags into
 * Compose state before setContent, so the first frame already reflects them, and later writes to
 * those fields recompose the choice. While the graph is shown, the gate is checked again on every
 * resume, so a block reached while the app runs replaces the graph with the expiry screen. Scan
 * ids pass from the camera or history screen to the result route as a path argument.
 */
package com.brireto.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brireto.app.data.InferenceRepository
import com.brireto.app.data.LicenseGateState
import com.brireto.app.data.LicenseStore
import com.brireto.app.ui.camera.CameraScreen
import com.brireto.app.ui.history.HistoryScreen
import com.brireto.app.ui.license.ConsentScreen
import com.brireto.app.ui.license.ExpiredScreen
import com.brireto.app.ui.result.ResultScreen
import com.brireto.app.ui.settings.SettingsScreen
import com.brireto.app.ui.theme.BrireToTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    private lateinit var license: LicenseStore

    /**
     * These are Compose-observed fields. Their defaults hold only until onCreate overwrites them
     * from the store, and any later write recomposes the when branch below.
     */
    private var gated by mutableStateOf(false)
    private var consented by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        license = LicenseStore(applicationContext)
        consented = license.hasConsented()
        gated = license.gateState() == LicenseGateState.BLOCKED

        // The benchmark is considered only when the gate is not BLOCKED at launch, and only when
        // the launching intent carries the extra set to true. A null intent skips it.
        if (license.gateState() != LicenseGateState.BLOCKED) {
            // Engineering-only benchmark, opt-in via the boolean "ezbench"
            // intent extra.
            if (intent?.getBooleanExtra("ezbench", false) == true) {
                InferenceRepository.get(applicationContext).runBenchmark(true)
            }
        }

        setContent {
            BrireToTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    // Branch order matters: gated is tested first, so a blocked licence shows
                    // ExpiredScreen even if consent was never given. Agreeing saves consent and
                    // flips consented, so the graph appears without a restart. Declining finishes
                    // every activity in the task.
                    when {
                        gated -> ExpiredScreen()
                        // Consent comes before the main UI.
                        !consented -> ConsentScreen(
                            onAgree = { license.acceptConsent(); consented = true },
                            onDecline = { finishAffinity() },
                        )
                        else -> {
                            val lifecycle = LocalLifecycleOwner.current
                            // Re-check the time block one second after each resume.
                            LaunchedEffect(lifecycle) {
                                // The block starts each time the owner reaches RESUMED and is
                                // cancelled when it drops below, so a pause within the first
                                // second skips that check. The effect is keyed on the owner, so
                                // ordinary recomposition does not relaunch it.
                                lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                                    delay(1_000L)
                                    // Once this sets gated to true, the else branch leaves
                                    // composition and this loop is cancelled with it, so nothing
                                    // here sets it back.
                                    gated = license.gateState() == LicenseGateState.BLOCKED
                                }
                            }
                            val nav = rememberNavController()
                            // Camera is the start destination. Each onBack or onDone pops one
                            // entry, returning to the screen that navigated there.
                            NavHost(navController = nav, startDestination = "camera") {
                                composable("camera") {
                                    CameraScreen(
                                        onCaptured = { id -> nav.navigate("result/$id") },
                                        onOpenHistory = { nav.navigate("history") },
                                        onOpenSettings = { nav.navigate("settings") },
                                    )
                                }
                                // One route serves both callers. The camera screen navigates to
                                // result/<id>, so history falls back to its default of false. The
                                // history screen appends ?history=true, so id abc opened from
                                // history yields historyMode true.
                                composable(
                                    route = "result/{id}?history={history}",
                                    arguments = listOf(
                                        navArgument("id") { type = NavType.StringType },
                                        navArgument("history") {
                                            type = NavType.BoolType; defaultValue = false
                                        },
                                    ),
                                ) { entry ->
                                    val id = entry.arguments?.getString("id")
                                    // This falls back to false when the entry has no arguments
                                    // bundle.
                                    val fromHistory = entry.arguments?.getBoolean("history") ?: false
                                    // With no id, this destination draws nothing.
                                    if (id != null) {
                                        ResultScreen(
                                            scanId = id,
                                            historyMode = fromHistory,
                                            onDone = { nav.popBackStack() },
                                        )
                                    }
                                }
                                composable("history") {
                                    HistoryScreen(
                                        onBack = { nav.popBackStack() },
                                        onOpenScan = { id -> nav.navigate("result/$id?history=true") },
                                    )
                                }
                                composable("settings") {
                                    SettingsScreen(onBack = { nav.popBackStack() })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
