/*
 * Renders the list of modes, either alone or as the first page of a two-tab host whose second page
 * shows automations. MainTabsScreen owns a pager and a glass navigation bar whose add button opens
 * mode or automation creation, and it hosts the create and edit dialogs above the pager.
 * ModesListScreenContent builds one card per mode with a status summary, shows a banner when exact
 * alarms are needed but not allowed, and confirms long-press deletion before calling onDelete.
 * Edit-dialog state (showEditDialog, modeToEdit, isCreatingNewMode) comes from the caller, while
 * creation and delete dialog visibility is held locally in remembered state.
 */
package com.allevo.hypermodes.ui

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.automation.SavedAutomation
import com.allevo.hypermodes.data.DefaultModes
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.data.ModeTrigger
import com.allevo.hypermodes.data.ModeTriggerGroup
import com.allevo.hypermodes.ui.components.GlassActionButton
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import com.allevo.hypermodes.ui.components.ModeIcon
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.glass.GlassDialog
import top.yukonga.miuix.kmp.glass.GlassFloatingActionButton
import top.yukonga.miuix.kmp.glass.GlassIconButton
import top.yukonga.miuix.kmp.glass.GlassNavigationBar
import top.yukonga.miuix.kmp.glass.GlassNavigationBarDefaults
import top.yukonga.miuix.kmp.glass.GlassNavigationItem
import top.yukonga.miuix.kmp.glass.GlassTopAppBar
import top.yukonga.miuix.kmp.glass.GlassTopAppBarDefaults
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.symbol.Add
import top.yukonga.miuix.kmp.icon.symbol.Tasks
import top.yukonga.miuix.kmp.icon.symbol.Tune
import top.yukonga.miuix.kmp.symbol.toImageVector
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

/**
 * The selected tab is pagerState.currentPage, and tapping a navigation item animates the pager to
 * that index. onDoneEdit's Boolean is passed on to EditModeDialog unchanged. onCreateAutomation's
 * result decides whether the automation dialog closes: true closes it, and false leaves it open
 * with its input.
 */
@Composable
fun MainTabsScreen(
    modes: List<Mode>,
    pagerState: PagerState,
    onBack: () -> Unit,
    onModeClick: (Mode) -> Unit,
    onCreateCustom: () -> Unit,
    onRestoreBuiltIn: (Mode) -> Unit,
    showEditDialog: Boolean,
    modeToEdit: Mode?,
    isCreatingNewMode: Boolean,
    onDismissEdit: () -> Unit,
    onDoneEdit: (Mode) -> Boolean,
    automationRefreshTrigger: Int = 0,
    onCreateAutomation: (name: String, icon: String) -> Boolean = { _, _ -> true },
    onEditAutomation: (SavedAutomation) -> Unit = {},
    onDelete: (Mode) -> Unit = {},
) {
    // Needed because the navigation bar's selection callback is not a suspend function, while
    // animateScrollToPage is; the scope is tied to this composition, so a pending animation is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    // ── Mode creation dialog ───────────────────────────────────────────────────
    var showCreateDialog by remember { mutableStateOf(false) }

    // ── Automation creation dialog ─────────────────────────────────────────────
    var showCreateAutomation by remember { mutableStateOf(false) }

    // The labels are read outside remember and used as its keys, so a locale change produces new
    // strings and rebuilds navItems; otherwise the remembered items would keep the old text.
    val modesLabel = stringResource(R.string.modes)
    val automationsLabel = stringResource(R.string.automations)
    val navItems = remember(modesLabel, automationsLabel) {
        listOf(
            GlassNavigationItem(icon = MiuixIcons.Symbol.Tune.toImageVector(), label = modesLabel),
            GlassNavigationItem(icon = MiuixIcons.Symbol.Tasks.toImageVector(), label = automationsLabel),
        )
    }

    // Sampled by the navigation bar; the pager draws into it.
    val navBarBackdrop = rememberLayerBackdrop(backgroundColor = MiuixTheme.colorScheme.surface)
    // Handed to pages and dialogs through LocalPageBackdrop.
    val pageBackdrop = rememberLayerBackdrop(backgroundColor = MiuixTheme.colorScheme.surface)

    // The Scaffold draws itself into pageBackdrop, which the dialogs below receive through
    // LocalPageBackdrop, so they blur the whole page including the navigation bar.
    Scaffold(
        modifier = Modifier.layerBackdrop(pageBackdrop),
        bottomBar = {
            GlassNavigationBar(
                navItems,
                pagerState.currentPage,
                { index -> scope.launch { pagerState.animateScrollToPage(index) } },
                navBarBackdrop,
                Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            ) {
                // Recomputed on every recomposition, so the add button's icon label and action
                // switch as soon as currentPage changes during a swipe.
                val isModesTab = pagerState.currentPage == 0
                GlassIconButton(
                    onClick = {
                        if (isModesTab) {
                            // Offer restoring removed built-in modes before creating a custom one.
                            if (DefaultModes.get().any { default -> modes.none { it.id == default.id } }) {
                                // Example: if DefaultModes holds ids "dnd" and "bedtime" and modes
                                // holds only "dnd", a default is missing and the chooser opens; if
                                // every default id is present, creation goes straight to
                                // onCreateCustom.
                                showCreateDialog = true
                            } else {
                                onCreateCustom()
                            }
                        } else {
                            // Every page other than 0 is treated as the automations tab.
                            showCreateAutomation = true
                        }
                    },
                    backdrop = navBarBackdrop,
                    size = GlassNavigationBarDefaults.Height,
                ) {
                    // The content description follows the tab, so accessibility services announce
                    // the action the button will take.
                    Icon(
                        MiuixIcons.Symbol.Add.toImageVector(),
                        stringResource(if (isModesTab) R.string.create_mode else R.string.create_automation),
                    )
                }
            }
        },
    ) { padding ->
        val bottomBarPadding = padding.calculateBottomPadding()
        // Drawing the pages into navBarBackdrop is what gives the navigation bar content to
        // sample. beyondViewportPageCount = 1 keeps the neighbouring page composed while it is off
        // screen.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().layerBackdrop(navBarBackdrop),
            beyondViewportPageCount = 1,
        ) { page ->
            when (page) {
                // showFab and showCreateDialog are false because the navigation bar's add button
                // replaces the FAB, and the dialogs are hosted further down in this screen;
                // passing true would compose a second create dialog and a second edit dialog
                // inside the page. bottomBarPadding keeps the last card above the navigation bar.
                0 -> ModesListScreenContent(
                    modes = modes, onBack = onBack, onModeClick = onModeClick,
                    onCreateCustom = onCreateCustom, onRestoreBuiltIn = onRestoreBuiltIn,
                    showEditDialog = showEditDialog, modeToEdit = modeToEdit,
                    isCreatingNewMode = isCreatingNewMode,
                    onDismissEdit = onDismissEdit, onDoneEdit = onDoneEdit,
                    showFab = false,
                    showCreateDialog = false,
                    bottomBarPadding = bottomBarPadding,
                    onDelete = onDelete,
                )
                // Arguments are positional, so their order must match AutomationsScreen's
                // parameter order.
                1 -> AutomationsScreen(
                    onBack, bottomBarPadding, onEditAutomation, automationRefreshTrigger,
                )
            }
        }

        // The dialogs sit after the pager in the Scaffold content, so they draw above both pages
        // and read the page-level backdrop rather than the navigation bar's.
        CompositionLocalProvider(LocalPageBackdrop provides pageBackdrop) {
            // The dialog closes only when onCreateAutomation returns true; dismissing always
            // closes it.
            CreateAutomationDialog(
                show = showCreateAutomation,
                onDismiss = { showCreateAutomation = false },
                onConfirmWithIcon = { name, icon ->
                    if (onCreateAutomation(name, icon)) showCreateAutomation = false
                },
            )

            // builtInModes is recomputed from DefaultModes on each composition, so a restored mode
            // drops out of the list as soon as modes contains its id. Both actions close the
            // dialog before calling the caller.
            CreateModeDialog(
                show = showCreateDialog,
                builtInModes = DefaultModes.get().filter { default -> modes.none { it.id == default.id } },
                onDismiss = { showCreateDialog = false },
                onCreateCustom = { showCreateDialog = false; onCreateCustom() },
                onRestore = { showCreateDialog = false; onRestoreBuiltIn(it) },
            )
            // showEditDialog alone shows nothing; the dialog is composed only while modeToEdit is
            // non-null.
            if (modeToEdit != null) {
                EditModeDialog(
                    show = showEditDialog, mode = modeToEdit, isNew = isCreatingNewMode,
                    onDismiss = onDismissEdit, onDone = onDoneEdit,
                )
            }
        }
    }
}

// ── Standalone modes list with its own FAB and dialogs ────────────────────────

@Composable
fun ModesListScreen(
    modes: List<Mode>,
    onBack: () -> Unit,
    onModeClick: (Mode) -> Unit,
    onCreateCustom: () -> Unit,
    onRestoreBuiltIn: (Mode) -> Unit,
    showEditDialog: Boolean,
    modeToEdit: Mode?,
    isCreatingNewMode: Boolean,
    onDismissEdit: () -> Unit,
    onDoneEdit: (Mode) -> Boolean,
) {
    // Arguments are passed positionally, so the trailing parameters keep their defaults: own FAB,
    // own create and edit dialogs, no extra bottom padding, and an onDelete that does nothing.
    ModesListScreenContent(
        modes, onBack, onModeClick, onCreateCustom, onRestoreBuiltIn,
        showEditDialog, modeToEdit, isCreatingNewMode, onDismissEdit, onDoneEdit,
    )
}

/**
 * Lays out a top app bar, an optional FAB, a lazy list of mode cards and up to three dialogs. Each
 * row's summary depends on the mode's id, its enabled flag, its schedule, a stored preference and,
 * for bedtime, the schedule held by DeskClockState.
 */
@Composable
fun ModesListScreenContent(
    modes: List<Mode>,
    onBack: () -> Unit,
    onModeClick: (Mode) -> Unit,
    onCreateCustom: () -> Unit,
    onRestoreBuiltIn: (Mode) -> Unit,
    showEditDialog: Boolean,
    modeToEdit: Mode?,
    isCreatingNewMode: Boolean,
    onDismissEdit: () -> Unit,
    onDoneEdit: (Mode) -> Boolean,
    // Shows the create FAB and reserves room for it at the list bottom.
    showFab: Boolean = true,
    // Hosts the create and edit dialogs here instead of in the caller.
    showCreateDialog: Boolean = true,
    // Minimum bottom padding, e.g. the height of an outer navigation bar.
    bottomBarPadding: Dp = 0.dp,
    // Removes the mode the user confirmed in the long-press dialog.
    onDelete: (Mode) -> Unit = {},
) {
    // createDialogOpen is used only when showCreateDialog is true; otherwise the FAB is hidden and
    // nothing sets it.
    val context = LocalContext.current
    var createDialogOpen by remember { mutableStateOf(false) }
    // deleteTarget is kept after the dialog closes, so the dialog stays composed with show =
    // false; the next long press replaces it.
    var deleteTarget by remember { mutableStateOf<Mode?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the command is sent once each time this content enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { DeskClockState.sendCommand(context, "io.github.example.hypermodes.QUERY_SCHEDULE") }
    // May be null, in which case bedtime falls back to the schedule stored on the mode.
    val deskClockSchedule = DeskClockState.schedule
    // Remembered so the preferences lookup happens once per composition lifetime.
    val prefs = remember {
        context.getSharedPreferences("hypermodes_prefs", Context.MODE_PRIVATE)
    }
    // A plain SharedPreferences read is not observed by Compose, so a new value shows only after
    // something else makes this recompose.
    val drivingSetupDone = prefs.getBoolean("driving_setup_done", false)
    val alarmManager = remember {
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
    // Exact alarms are needed by enabled schedules (except bedtime) and by time triggers.
    val needsExactAlarm = !alarmManager.canScheduleExactAlarms() && modes.any { m ->
        val hasSchedule = m.settings.schedule != null && (m.settings.schedule?.enabled ?: false)
            && m.id != "bedtime"
        // Example: a mode whose only trigger group is a Compound containing a Time trigger counts,
        // as does any non-bedtime mode with an enabled schedule. When exact alarms are already
        // allowed, the whole check short-circuits to false and no banner shows.
        hasSchedule || m.settings.triggerGroups.any { g ->
            when (g) { is ModeTriggerGroup.Single -> g.trigger is ModeTrigger.Time; is ModeTriggerGroup.Compound -> g.triggers.any { it is ModeTrigger.Time } }
        }
    }

    // Its nestedScrollConnection is attached to the LazyColumn below, which lets the top app bar
    // react to list scrolling.
    val topAppBarScrollBehavior = MiuixScrollBehavior()

    GlassPageScaffold(
        topBar = {
            // backdrop comes from LocalPageBackdrop (provided by GlassPageScaffold).
            val backdrop = LocalPageBackdrop.current
            GlassTopAppBar(
                title = stringResource(R.string.modes),
                blurEnabled = true,
                backdrop = backdrop,
                scrollBehavior = topAppBarScrollBehavior,
                navigationIcon = { GlassBackButton(onBack) },
            )
        },
        floatingActionButton = if (showFab) {
            {
                // Read inside the FAB slot so the button samples the same page backdrop as the top
                // app bar.
                val backdrop = LocalPageBackdrop.current
                // The top app bar's button material and fill are reused so the FAB matches the
                // bar's buttons.
                val material = GlassTopAppBarDefaults.buttonMaterial()
                val fill = GlassTopAppBarDefaults.buttonFill()
                // Uses the same rule as the tab host's add button: the chooser opens only when at
                // least one default mode id is absent from modes.
                GlassFloatingActionButton(
                    onClick = {
                        val missingBuiltIn = DefaultModes.get().filter { d -> modes.none { it.id == d.id } }
                        if (missingBuiltIn.isNotEmpty()) createDialogOpen = true
                        else onCreateCustom()
                    },
                    backdrop = backdrop,
                    material = material,
                    fillStyle = fill,
                    content = { Icon(MiuixIcons.Symbol.Add.toImageVector(), null) },
                )
            }
        } else {
            {}
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .scrollEndHaptic()
                .overScrollVertical()
                .nestedScroll(topAppBarScrollBehavior.nestedScrollConnection),
            contentPadding = PaddingValues(
                top = innerPadding.calculateTopPadding(),
                // Extra room at the bottom so the FAB does not cover the last item.
                bottom = maxOf(bottomBarPadding, innerPadding.calculateBottomPadding()) + (if (showFab) 72.dp else 12.dp),
            ),
        ) {
            // Top spacing
            item { Spacer(Modifier.height(12.dp)) }
            // Exact alarm banner
            if (needsExactAlarm) {
                // Shown between the two 12 dp spacers, so the list's top spacing is the same with
                // or without the banner.
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 12.dp),
                        insideMargin = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    ) {
                        Column {
                            Text(stringResource(R.string.exact_alarm_title), style = MiuixTheme.textStyles.body1)
                            Spacer(Modifier.height(4.dp))
                            Text(stringResource(R.string.exact_alarm_desc), style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary)
                            Spacer(Modifier.height(8.dp))
                            GlassActionButton(stringResource(R.string.grant_permission), {
                                // The banner hides only after a later recomposition finds
                                // canScheduleExactAlarms true; returning from settings does not
                                // force one by itself.
                                context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM))
                            }, Modifier.fillMaxWidth())
                        }
                    }
                }
            }
            // Spacer after banner
            item { Spacer(Modifier.height(12.dp)) }

            // Items have no keys, so identity follows list position; reordering modes moves row
            // state such as press effects with the index, not the mode.
            items(modes.size) { index ->
                val mode = modes[index]
                // Bedtime prefers the schedule reported by DeskClockState.
                val schedule = if (mode.id == "bedtime") deskClockSchedule ?: mode.settings.schedule else mode.settings.schedule
                // Branches are checked in order. An unset-up driving mode shows "not set up" even
                // when enabled. Example: an enabled custom mode with an enabled schedule from
                // 22:00 to 7:30 gives the mode_on text, then " · ", the repeat summary and "22:00
                // - 07:30".
                val summary = when {
                    mode.id == "driving" && !drivingSetupDone -> stringResource(R.string.not_set_up)
                    mode.enabled -> {
                        // dnd and driving show only the on text, even if they carry an enabled
                        // schedule.
                        if (mode.id == "dnd" || mode.id == "driving") stringResource(R.string.mode_on)
                        else if (schedule != null && schedule.enabled) "${stringResource(R.string.mode_on)} · ${repeatSummary(schedule.repeatDays)} ${formatTime(schedule.startHour, schedule.startMinute)} - ${formatTime(schedule.endHour, schedule.endMinute)}"
                        else stringResource(R.string.mode_on)
                    }
                    // From here on the mode is disabled, so dnd shows off without looking at any
                    // schedule.
                    mode.id == "dnd" -> stringResource(R.string.mode_off)
                    // A disabled driving mode with auto-detect on shows the driving description
                    // instead of off.
                    mode.id == "driving" -> {
                        if (mode.settings.drivingAutoDetect) stringResource(R.string.mode_driving_desc)
                        else stringResource(R.string.mode_off)
                    }
                    else -> if (schedule != null && schedule.enabled)
                        "${repeatSummary(schedule.repeatDays)} ${formatTime(schedule.startHour, schedule.startMinute)} - ${formatTime(schedule.endHour, schedule.endMinute)}"
                    else stringResource(R.string.mode_off)
                }
                // On click, bedtime gets a copy carrying the DeskClockState schedule, so the
                // screen it opens sees the same schedule the summary showed. Every mode, built-in
                // ones included, can be long-pressed for deletion.
                ModeItem(
                    icon = mode.icon,
                    title = mode.localizedModeName(),
                    subtitle = summary,
                    onClick = {
                        val m = if (mode.id == "bedtime" && deskClockSchedule != null)
                            mode.copy(settings = mode.settings.copy(schedule = deskClockSchedule))
                        else mode
                        onModeClick(m)
                    },
                    onLongPress = {
                        deleteTarget = mode
                        showDeleteDialog = true
                    },
                    modifier = Modifier.padding(horizontal = 12.dp).padding(bottom = 12.dp),
                )
            }
        }

        // Create mode dialog
        if (showCreateDialog) {
            // Offers the default modes whose ids are missing; choosing either action closes the
            // dialog before calling back.
            CreateModeDialog(
                show = createDialogOpen,
                builtInModes = DefaultModes.get().filter { default -> modes.none { it.id == default.id } },
                onDismiss = { createDialogOpen = false },
                onCreateCustom = { createDialogOpen = false; onCreateCustom() },
                onRestore = { createDialogOpen = false; onRestoreBuiltIn(it) },
            )
        }
        // The same flag gates the edit dialog, so a host that passes false must show
        // EditModeDialog itself, as MainTabsScreen does.
        if (showCreateDialog) {
            if (modeToEdit != null) {
                EditModeDialog(
                    show = showEditDialog, mode = modeToEdit, isNew = isCreatingNewMode,
                    onDismiss = onDismissEdit, onDone = onDoneEdit,
                )
            }
        }

        // Delete confirmation dialog
        deleteTarget?.let { target ->
            val backdrop = LocalPageBackdrop.current
            // Positional arguments: dismiss callback, visibility, then the backdrop to blur.
            GlassDialog({ showDeleteDialog = false }, showDeleteDialog, backdrop) {
                Column(
                    modifier = Modifier.padding(start = 5.dp, end = 5.dp, top = 5.dp, bottom = 5.dp).fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.delete_mode_title),
                        modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                        style = MiuixTheme.textStyles.title3,
                    )
                    // Built-in ids show their localized names; any other mode shows its stored
                    // name.
                    val targetName = when (target.id) {
                        "dnd" -> stringResource(R.string.mode_dnd)
                        "bedtime" -> stringResource(R.string.mode_bedtime)
                        "driving" -> stringResource(R.string.mode_driving)
                        else -> target.name
                    }
                    Text(
                        stringResource(R.string.delete_mode_confirm, targetName),
                        modifier = Modifier.padding(bottom = 16.dp),
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        style = MiuixTheme.textStyles.body2,
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Cancel only hides the dialog; deleteTarget stays set.
                        TextButton(stringResource(android.R.string.cancel), { showDeleteDialog = false }, Modifier.weight(1f))
                        // The dialog is hidden first, then onDelete receives the mode captured at
                        // long-press time.
                        GlassActionButton(stringResource(R.string.delete), { showDeleteDialog = false; onDelete(target) }, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable card at least 80 dp tall, with text on the left taking the free width and a
 * 36 dp icon on the right. A null subtitle also drops the 4 dp spacer, so the title centres alone.
 */
@Composable
fun ModeItem(
    icon: String,
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    onLongPress: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth().heightIn(min = 80.dp),
        insideMargin = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        onClick = onClick,
        onLongPress = onLongPress,
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                Text(title, style = MiuixTheme.textStyles.title3)
                if (subtitle != null) { Spacer(Modifier.height(4.dp)); Text(subtitle, style = MiuixTheme.textStyles.body2, color = MiuixTheme.colorScheme.onSurfaceVariantSummary) }
            }
            ModeIcon(icon, Modifier.size(36.dp))
        }
    }
}

/**
 * Pads both fields to two digits: (7, 5) gives "07:05" and (22, 30) gives "22:30". String.format
 * uses the default locale, so the digits follow the device locale.
 */
private fun formatTime(h: Int, m: Int) = "%02d:%02d".format(h, m)
