/*
 * Shows a searchable, checkable list of the installed apps that have a launcher entry, and returns
 * the chosen package names. On first composition a coroutine loads the apps through launcherApps
 * on the IO dispatcher and stores them in state; until then the list shows a spinner. Each
 * recomposition filters the loaded list by the query and marks rows whose package is in the
 * selected set. The fixed list items come from AppPickerScreenLambdas, so the same lambda
 * instances are passed on every recomposition.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.CircularProgressIndicator

internal object AppPickerScreenLambdas {
    val loadingItem: @Composable (LazyItemScope.() -> Unit) = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Shown only while the app list is still null.
            CircularProgressIndicator()
        }
    }

    // The search bar shows no expanded content.
    val emptySearchBarContent: @Composable (ColumnScope.() -> Unit) = {
    }

    /**
     * Adds 24 dp of space after the last row.
     */
    val bottomSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(24.dp))
    }

    /**
     * Adds 12 dp of space above the search bar.
     */
    val topSpacer: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(12.dp))
    }
}

/**
 * Installed launcher apps with search. With [single] a tap returns that app at once; otherwise
 * taps mark apps and Done returns the marked set, starting from [initial].
 */
@Composable
fun AppPickerScreen(
    title: String,
    initial: Set<String>,
    single: Boolean,
    onBack: () -> Unit,
    onDone: (Set<String>) -> Unit,
) {
    val context = LocalContext.current
    // Null until loaded, so the list shows the spinner instead of an empty list.
    var apps by remember { mutableStateOf<List<AppEntry>?>(null) }
    var query by remember { mutableStateOf("") }
    // Seeded from initial only once; remember has no key, so a later change to initial does not
    // reset the selection.
    var selected by remember { mutableStateOf(initial) }
    // The Unit key runs the load once per entry into composition. Storing the result replaces null
    // and recomposes the list.
    LaunchedEffect(Unit) { apps = withContext(Dispatchers.IO) { launcherApps(context) } }

    // In single mode no Done action is passed, because a tap finishes the picker. Otherwise Done
    // hands over the selection as it stands at that moment.
    PickerPage(title = title, onBack = onBack, onDone = if (single) null else ({ onDone(selected) })) {
        item(content = AppPickerScreenLambdas.topSpacer)
        item {
            PickerSearchBar(query, { query = it }, stringResource(R.string.search_apps),
                AppPickerScreenLambdas.emptySearchBarContent)
        }
        // The delegated state property cannot be smart-cast, so it is read into a local first.
        val list = apps
        if (list == null) {
            item(content = AppPickerScreenLambdas.loadingItem)
        } else {
            // Keying by package name keeps rows stable as the filter changes. In single mode a tap
            // calls onDone with a one-element set and leaves selected unchanged.
            items(list.filter { matchesQuery(query, it.label, it.packageName) }, key = { it.packageName }) { app ->
                PickerCheckRow(app.label, app.packageName, app.packageName in selected, icon = app.icon, onClick = {
                    if (single) onDone(setOf(app.packageName)) else selected = selected.toggled(app.packageName)
                })
            }
        }
        item(content = AppPickerScreenLambdas.bottomSpacer)
    }
}

/** One entry per package with a launcher activity, sorted by label; an icon that fails is left out. */
internal fun launcherApps(context: Context): List<AppEntry> {
    // An app with two launcher activities yields two matches but keeps one entry, the first.
    // Labels are lowercased for sorting, so "alpha" comes before "Beta".
    val pm = context.packageManager
    return pm.queryIntentActivities(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        PackageManager.ResolveInfoFlags.of(0),
    )
        .map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .map { info ->
            AppEntry(info.packageName, info.loadLabel(pm).toString(), runCatching { info.loadIcon(pm).toImageBitmap() }.getOrNull())
        }
        .sortedBy { it.label.lowercase() }
}
