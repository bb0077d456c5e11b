/*
 * Starts the app's Compose UI. It draws edge to edge under transparent system bars, applies the
 * app theme on a full-screen background, and hands one activity-scoped view model to the root
 * screen.
 */
package mx.syvibex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import mx.syvibex.app.ui.SyviBexApp
import mx.syvibex.app.ui.theme.SyviBexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark bar styles with a transparent color let the background show behind the bars, while
        // the padding below keeps the content clear of them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        setContent {
            SyviBexTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Box(Modifier.systemBarsPadding()) {
                        // viewModel() returns the instance kept by this activity, so it survives
                        // configuration changes and its init refresh runs only when it is first
                        // created.
                        val vm: SyviBexViewModel = viewModel()
                        SyviBexApp(vm)
                    }
                }
            }
        }
    }
}
