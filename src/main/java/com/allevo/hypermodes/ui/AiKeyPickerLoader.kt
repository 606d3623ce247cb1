/*
 * Loads the entries a picker shows for the given kind on the IO dispatcher and publishes them into
 * one of three Compose states. Any kind other than "app" or "mode" falls through to loading saved
 * automations.
 */
package com.allevo.hypermodes.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import com.allevo.hypermodes.automation.AutomationStore
import com.allevo.hypermodes.automation.SavedAutomation
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Each call writes only the state that matches kind, so the other two keep whatever value they
 * already held.
 */
internal suspend fun loadPickerItems(
    kind: String,
    context: Context,
    apps: MutableState<List<AiKeyActionPickerActivity.AppEntry>>,
    modes: MutableState<List<Mode>>,
    automations: MutableState<List<SavedAutomation>>,
) {
    if (kind == "app") {
        val loaded =
            withContext(Dispatchers.IO) {
                val pm = context.packageManager
                val intent =
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                // Every activity answering MAIN with the LAUNCHER category is returned; MATCH_ALL
                // widens the query beyond the default filtering.
                pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
                    .map {
                        AiKeyActionPickerActivity.AppEntry(
                            packageName = it.activityInfo.packageName,
                            label = it.loadLabel(pm).toString(),
                            icon = it.loadIcon(pm)?.toImageBitmap(),
                        )
                    }
                    // One entry per package, even if it has several launcher activities
                    .distinctBy { it.packageName }
                    .sortedBy { it.label.lowercase(Locale.ROOT) }
            }
        // The state is assigned only after withContext returns, back on the caller's dispatcher.
        apps.value = loaded
    } else if (kind == "mode") {
        modes.value = withContext(Dispatchers.IO) { ModeStore.load(context) { DefaultModes.get() } }
    } else {
        automations.value = withContext(Dispatchers.IO) { AutomationStore.load(context) }
    }
}
