/*
 * Builds the top-level screen for one activity: a Scaffold whose bottom bar and body come from two
 * objects made for that activity, with the body showing whichever page the activity holds at the
 * time.
 */
package nz.zentatia.nfcard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The app's shell: the page of activity.currentPage above the bottom navigation bar. Both are
 * called as members: the Compose compiler gives classes that implement a composable function type
 * no bridge for calls through that type.
 */
@Composable
fun OnCreateContent(activity: MainActivity) {
    // Keyed on activity, so both objects are built once and kept across recompositions.
    val bottomBar = remember(activity) { NavigationBarSetup(activity) }
    val pageContent = remember(activity) { PageContent(activity) }
    Scaffold(bottomBar = { bottomBar() }) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            pageContent(activity.currentPage)
        }
    }
}
