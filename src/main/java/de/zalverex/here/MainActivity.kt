/*
 * Creates the view model through a factory that builds HereRepository from two string resources
 * and a PreferenceSecretStore, then renders HereApp with it. Any VIEW intent that carries a URI
 * goes to handleLink, both at first launch and when the running activity receives a new intent.
 */
package de.zalverex.here

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.zalverex.here.data.HereRepository
import de.zalverex.here.data.PreferenceSecretStore
import de.zalverex.here.ui.HereApp

/** The start: builds the repository from the app's settings, shows [HereApp] and hands deep links on. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps one model across configuration changes; the initializer runs only when none
     * exists yet.
     */
    val model: HereViewModel by viewModels {
        viewModelFactory {
            initializer {
                HereViewModel(application, HereRepository(getString(R.string.server_url), getString(R.string.anon_key), PreferenceSecretStore(applicationContext)))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HereApp(model) }
        // Skipped on recreation so the launch link, already handled by the surviving model, is not
        // handled twice.
        if (savedInstanceState == null) handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /**
     * Intents with another action or without data are ignored.
     */
    private fun handle(intent: Intent?) { intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data?.let(model::handleLink) }
}
