/*
 * Shows a full-screen list of launcher apps, modes or saved automations so a caller can pick the
 * target of one AI key press, then stores that choice as system settings and closes. onCreate
 * first checks the calling package and closes at once if it is not permitted; it then reads the
 * press and the kind from the intent extras. AiKeyPickerScreen loads the rows for that kind and
 * marks the row that matches the stored target. A tap passes the kind, id and label to
 * writeSelection, which sends one broadcast for the target and one for the label before the
 * activity finishes.
 */
package com.allevo.hypermodes.ui

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.AutomationRepository
import com.allevo.hypermodes.automation.SavedAutomation
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeRepository
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import com.allevo.hypermodes.ui.theme.HyperModesTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.InputField
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.SearchBar
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.glass.GlassTopAppBar
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

/**
 * System-invoked target picker for the AI key's configurable actions.
 */
class AiKeyActionPickerActivity : ComponentActivity() {

    /**
     * Sets up the picker only for a permitted caller. The press and kind extras fall back to
     * "click" and "app", so an intent without extras still opens the app list for the click press.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The check runs before setContent, so a refused caller never sees any UI and nothing can
        // be written.
        if (!isAllowedCaller()) {
            finish()
            return
        }

        // The press is captured here and used by the onPick callback below. Any value other than
        // "long" is treated as the click press later on.
        val press = intent?.getStringExtra("hypermodes_ai_key_press") ?: "click"
        val kind = intent?.getStringExtra("hypermodes_ai_key_kind") ?: "app"

        setContent {
            HyperModesTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MiuixTheme.colorScheme.background),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Every pick writes and then closes, and back just closes, so each launch
                    // stores at most one choice.
                    AiKeyPickerScreen(
                        kind = kind,
                        onPick = { pickedKind, id, label ->
                            writeSelection(press, pickedKind, id, label)
                            finish()
                        },
                        onCancel = { finish() },
                    )
                }
            }
        }
    }

    /**
     * Write the target and its display label under the keys of the given press.
     */
    private fun writeSelection(press: String, kind: String, id: String, label: String) {
        // Only "long" selects the long-press keys; any other press, such as "double", writes the
        // click keys. For example, press "long", kind "mode" and id "dnd" store "mode:dnd" under
        // hypermodes_ai_key_long_target.
        val targetKey = if (press == "long") "hypermodes_ai_key_long_target" else "hypermodes_ai_key_click_target"
        val labelKey = if (press == "long") "hypermodes_ai_key_long_label" else "hypermodes_ai_key_click_label"
        // The target is stored as "kind:id", the same form AiKeyPickerScreen compares against to
        // show the check mark. The label is kept separately so it can be shown without resolving
        // the id.
        writeSystemSetting(targetKey, "$kind:$id")
        writeSystemSetting(labelKey, label)
    }

    /**
     * The settings write is not done through Settings.System here. It is requested by a broadcast
     * restricted by setPackage to receivers in the "android" package, and there is no result, so
     * this method cannot tell whether the write happened.
     */
    private fun writeSystemSetting(key: String, value: String) {
        sendBroadcast(
            Intent("io.github.example.hypermodes.SYSTEM_OP")
                .setPackage("android")
                .putExtra("op", "write_setting")
                .putExtra("namespace", "system")
                .putExtra("key", key)
                .putExtra("value", value),
        )
    }

    /**
     * The kind constants are the prefixes of the stored "kind:id" strings and the values compared
     * with the kind extra.
     */
    companion object {
        private const val KIND_APP = "app"
        private const val KIND_MODE = "mode"
        private const val KIND_AUTOMATION = "automation"

        // Packages permitted to open this picker.
        private val ALLOWED_CALLERS = setOf(
            "com.miui.securitycore",
            "com.android.settings",
            "io.github.example.hypermodes",
        )
    }

    /**
     * Accepts a caller only if its package is listed, its reported UID is valid, and that UID is
     * the real owner of the package. Our own package must also match our UID. Any other listed
     * package must in addition be a system or updated system app.
     */
    private fun isAllowedCaller(): Boolean {
        val caller = initialCaller
        // With no package reported for the caller, the call is refused.
        val callerPackage = caller.`package` ?: return false
        // A negative UID is treated as unknown and refused.
        val uid = caller.uid.takeIf { it >= 0 } ?: return false

        if (callerPackage !in ALLOWED_CALLERS) return false
        // Our own package must come from our own UID.
        if (callerPackage == packageName) return uid == applicationInfo.uid

        // Other callers must match the reported UID and be system apps.
        return try {
            // Looks up the caller's package to compare the installed owner UID with the UID the
            // caller reported.
            val callerInfo = packageManager.getApplicationInfo(
                callerPackage,
                PackageManager.ApplicationInfoFlags.of(0),
            )
            // The two flags are ORed into one mask, and any bit set in common with the package
            // flags counts as a system app.
            callerInfo.uid == uid && (callerInfo.flags and
                (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that cannot be looked up or cannot be queried counts as not allowed, so
            // lookup failures refuse the caller rather than crash.
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /**
     * Current value of the key's chosen target, used to paint the row's selected state.
     * Null when unset or unreadable.
     */
    private fun currentTarget(press: String): String? {
        // Uses the same press-to-key rule as writeSelection, so the value read is the one a pick
        // for that press would overwrite.
        val targetKey = if (press == "long") "hypermodes_ai_key_long_target" else "hypermodes_ai_key_click_target"
        // Any exception while reading becomes null, which matches no row and so shows no check
        // mark.
        return runCatching {
            Settings.System.getString(contentResolver, targetKey)
        }.getOrNull()
    }

    /**
     * Draws the picker for one kind. It keeps the loaded lists, the search text and the stored
     * target in remembered state, and it loads the data in a LaunchedEffect keyed on kind. Kinds
     * other than mode and automation all fall to the app list, both here and in the title.
     */
    @Composable
    private fun AiKeyPickerScreen(
        kind: String,
        onPick: (kind: String, id: String, label: String) -> Unit,
        onCancel: () -> Unit,
    ) {
        val context = LocalContext.current
        // Null means the apps are still loading. Modes and automations start as empty lists, so
        // their "none" text shows until their first load completes.
        val apps = remember { mutableStateOf<List<AppEntry>?>(null) }
        val modes = remember { mutableStateOf<List<Mode>>(emptyList()) }
        val automations = remember { mutableStateOf<List<SavedAutomation>>(emptyList()) }
        val query = remember { mutableStateOf("") }
        // storedTarget holds the stored target string. It is read once per kind and
        // compared with "kind:id" to mark the chosen row, and null matches no row.
        val storedTarget = remember(kind) { currentTarget(if (intent?.getStringExtra("hypermodes_ai_key_press") == "long") "long" else "click") }

        // Shared by the top bar and the list's nested scroll, so scrolling the list collapses the
        // bar.
        val scrollBehavior = MiuixScrollBehavior()

        val title = when (kind) {
            KIND_MODE -> stringResource(R.string.ai_key_pick_mode_title)
            KIND_AUTOMATION -> stringResource(R.string.ai_key_pick_automation_title)
            else -> stringResource(R.string.ai_key_pick_app_title)
        }

        // Runs again only when kind changes. Modes and automations take just the first value each
        // repository flow emits, so later changes to them are not shown while the picker is open.
        LaunchedEffect(kind) {
            when (kind) {
                KIND_MODE -> modes.value = ModeRepository.getModes(context).first()
                KIND_AUTOMATION -> automations.value = AutomationRepository.getAutomations(context).first()
                else -> {
                    // Querying packages and loading icons runs on the IO dispatcher. Apps with
                    // several launcher activities are reduced to one entry per package. The list
                    // is sorted by lowercase label so that case does not split the order.
                    val loaded = withContext(Dispatchers.IO) {
                        val pm = context.packageManager
                        pm.queryIntentActivities(
                            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                            PackageManager.ResolveInfoFlags.of(0),
                        )
                            .map { it.activityInfo.applicationInfo }
                            .distinctBy { it.packageName }
                            .map { info ->
                                AppEntry(
                                    packageName = info.packageName,
                                    label = info.loadLabel(pm).toString(),
                                    icon = runCatching { info.loadIcon(pm).toBitmap().asImageBitmap() }.getOrNull(),
                                )
                            }
                            .sortedBy { it.label.lowercase() }
                    }
                    // Assigning a non-null list replaces the loading row with the app rows.
                    apps.value = loaded
                }
            }
        }

        GlassPageScaffold(
            topBar = {
                GlassTopAppBar(
                    title = title,
                    backdrop = LocalPageBackdrop.current,
                    scrollBehavior = scrollBehavior,
                    navigationIcon = { GlassBackButton(onCancel) },
                )
            },
        ) { paddingValues ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .scrollEndHaptic()
                    .overScrollVertical()
                    .nestedScroll(scrollBehavior.nestedScrollConnection),
                contentPadding = paddingValues,
            ) {
                // The kinds compared here are the same ones the title and loading steps use, so
                // all three agree on which list is shown.
                when (kind) {
                    // Any kind other than mode or automation lists the apps, as the title and the
                    // loading above do.
                    !in setOf(KIND_MODE, KIND_AUTOMATION) -> {
                        // The search bar is its own first item and stays there both while loading
                        // and after.
                        item {
                            SearchBar(
                                inputField = {
                                    InputField(
                                        query = query.value,
                                        onQueryChange = { query.value = it },
                                        onSearch = {},
                                        expanded = false,
                                        onExpandedChange = {},
                                        label = stringResource(R.string.search_apps),
                                    )
                                },
                                onExpandedChange = {},
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                expanded = false,
                            ) {}
                        }
                        // Read once per list build; a null value means the background load has not
                        // finished.
                        val list = apps.value
                        if (list == null) {
                            item { LoadingRow() }
                        } else {
                            // A blank query shows every app. Otherwise, for example, "cam" keeps
                            // an app whose label is "Camera" or whose package name contains "cam",
                            // ignoring case.
                            val filtered = if (query.value.isBlank()) {
                                list
                            } else {
                                list.filter {
                                    it.label.contains(query.value, ignoreCase = true) ||
                                        it.packageName.contains(query.value, ignoreCase = true)
                                }
                            }
                            // Package names serve as keys, and they are unique because of
                            // distinctBy during loading.
                            items(
                                count = filtered.size,
                                key = { index -> filtered[index].packageName },
                            ) { index ->
                                val app = filtered[index]
                                // An app whose icon failed to load gets no image, and its text
                                // moves to the start of the row.
                                PickerRow(
                                    title = app.label,
                                    subtitle = app.packageName,
                                    leadingIcon = {
                                        app.icon?.let {
                                            Image(
                                                bitmap = it,
                                                contentDescription = null,
                                                modifier = Modifier
                                                    .padding(end = 12.dp)
                                                    .size(40.dp),
                                            )
                                        }
                                    },
                                    selected = storedTarget == "$KIND_APP:${app.packageName}",
                                    onClick = { onPick(KIND_APP, app.packageName, app.label) },
                                )
                            }
                        }
                    }

                    // Lists saved modes, or the "no modes" text when the list is empty.
                    KIND_MODE -> {
                        val list = modes.value
                        if (list.isEmpty()) {
                            item { EmptyRow(stringResource(R.string.ai_key_no_modes)) }
                        } else {
                            // Mode ids are the lazy list keys, so they must be unique within the
                            // list.
                            items(count = list.size, key = { i -> list[i].id }) { index ->
                                val mode = list[index]
                                // The same name is shown in the row and written as the label, so
                                // the stored label matches what the user saw.
                                val name = localizedModeName(mode)
                                // The three built-in ids get localized descriptions; any other
                                // mode shows its own description text.
                                PickerRow(
                                    title = name,
                                    subtitle = when (mode.id) {
                                        "dnd" -> stringResource(R.string.mode_dnd_desc)
                                        "bedtime" -> stringResource(R.string.mode_bedtime_desc)
                                        "driving" -> stringResource(R.string.mode_driving_desc)
                                        else -> mode.description
                                    },
                                    leadingIcon = {},
                                    selected = storedTarget == "$KIND_MODE:${mode.id}",
                                    onClick = { onPick(KIND_MODE, mode.id, name) },
                                )
                            }
                        }
                    }

                    else -> {
                        // Lists saved automations; each row shows only the name, with an empty
                        // subtitle.
                        val list = automations.value
                        if (list.isEmpty()) {
                            item { EmptyRow(stringResource(R.string.ai_key_no_automations)) }
                        } else {
                            items(count = list.size, key = { i -> list[i].id }) { index ->
                                val automation = list[index]
                                PickerRow(
                                    title = automation.name,
                                    subtitle = "",
                                    leadingIcon = {},
                                    selected = storedTarget == "$KIND_AUTOMATION:${automation.id}",
                                    onClick = { onPick(KIND_AUTOMATION, automation.id, automation.name) },
                                )
                            }
                        }
                    }
                }
                // Added after whichever list was built, so it follows apps, modes and automations
                // alike.
                item(content = AiKeyActionPickerLambdas.bottomSpacer)
            }
        }
    }

    /**
     * Placeholder shown while the app list is null.
     */
    @Composable
    private fun LoadingRow() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "…",
                style = MiuixTheme.textStyles.body2,
            )
        }
    }

    /**
     * Message row for a mode or automation list with no entries.
     */
    @Composable
    private fun EmptyRow(
        text: String,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            color = MiuixTheme.colorScheme.onSecondaryContainer,
            style = MiuixTheme.textStyles.body2,
        )
    }

    /**
     * One tappable card used for every kind. It shows a title and subtitle beside an optional
     * leading icon, with a check mark at the end when selected.
     */
    @Composable
    internal fun PickerRow(
        title: String,
        subtitle: String,
        leadingIcon: @Composable () -> Unit,
        selected: Boolean,
        onClick: () -> Unit,
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .padding(bottom = 10.dp),
            insideMargin = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
            onClick = onClick,
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted inner row takes the remaining width, which leaves room for the
                // check mark at the far end.
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    leadingIcon()
                    Column {
                        Text(text = title, style = MiuixTheme.textStyles.body1)
                        Text(
                            text = subtitle,
                            color = MiuixTheme.colorScheme.onSecondaryContainer,
                            style = MiuixTheme.textStyles.footnote1,
                        )
                    }
                }
                // Selected is true only when the stored "kind:id" matches exactly, so at most one
                // row carries the mark in each list with unique keys.
                if (selected) {
                    Text(
                        text = "✓",
                        color = MiuixTheme.colorScheme.primary,
                        style = MiuixTheme.textStyles.body1,
                    )
                }
            }
        }
    }

    /**
     * One launcher app as shown in the list. Icon is null when its drawable could not be turned
     * into a bitmap.
     */
    internal data class AppEntry(
        val packageName: String,
        val label: String,
        val icon: ImageBitmap?,
    )

}
