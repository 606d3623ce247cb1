/*
 * Shows an editing page for one Mode's device-control settings: performance mode, 5G, Wi-Fi,
 * Bluetooth, hotspot, silent mode, airplane mode, preferred SIM slot and motion sickness relief.
 * Each row's switch stands for whether that setting is non-null. Switching it on stores a default,
 * switching it off stores null, and picking from the dropdown stores the chosen value. Every
 * change goes through validateAndSave, which blocks airplane mode being on together with Wi-Fi,
 * Bluetooth or 5G. Otherwise it calls onSave and adopts the new mode locally only when onSave
 * returns true. SIM slots are detected once in a coroutine, and 5G support is read once from a
 * system property.
 */
package com.allevo.hypermodes.ui

import android.telephony.SubscriptionManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.Mode
import com.allevo.hypermodes.ui.components.DropdownSettingItem
import com.allevo.hypermodes.ui.components.GlassBackButton
import com.allevo.hypermodes.ui.components.GlassPageScaffold
import com.allevo.hypermodes.ui.components.LocalPageBackdrop
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.glass.GlassTopAppBar
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.overScrollVertical
import top.yukonga.miuix.kmp.utils.scrollEndHaptic

@Composable
fun DeviceControlScreen(
    mode: Mode,
    onBack: () -> Unit,
    onSave: (Mode) -> Boolean,
) {
    val context = LocalContext.current
    // The message is resolved here during composition because stringResource is composable, while
    // validateAndSave runs later from click callbacks where it cannot be called.
    val conflictMessage = stringResource(R.string.airplane_mode_conflict)
    // The screen's own working copy, seeded from mode on first composition. remember has no key,
    // so later values passed in as mode do not replace it. Every row builds its next Mode from
    // this copy.
    var modeState by remember { mutableStateOf(mode) }
    var conflictError by remember { mutableStateOf<String?>(null) }
    // Three states: null while detection has not finished, an empty list when no slot was found or
    // reading failed, otherwise the slot indexes.
    var simSlots by remember { mutableStateOf<List<Int>?>(null) }

    // Only the value true counts as on in the conflict test; null and false do not. For example,
    // airplaneMode = true with enableWifi = true sets the error and returns before onSave.
    // modeState then stays unchanged, so the rows keep showing the previous values.
    fun validateAndSave(newMode: Mode) {
        val settings = newMode.settings
        val conflict = settings.airplaneMode == true &&
            (settings.enableWifi == true || settings.enableBluetooth == true || settings.enable5g == true)
        if (conflict) {
            conflictError = conflictMessage
            return
        }
        // Cleared before saving so an earlier conflict card disappears as soon as a valid
        // combination is chosen, even if onSave then reports failure.
        conflictError = null
        // When onSave returns false, modeState is not updated, so the rows stay on the last
        // accepted values.
        if (onSave(newMode)) modeState = newMode
    }

    BackHandler(onBack = onBack)

    // 检测当前已激活 SIM 所在的卡槽（去重、排序），无法读取时视为无卡。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per time the screen enters composition. Negative slot
        // indexes are dropped, duplicates removed and the result sorted. For example,
        // subscriptions in slots 1, 0 and 1 give [0, 1]. A null manager or null list gives an
        // empty list, as do both caught exceptions.
        simSlots = try {
            val sm = context.getSystemService(SubscriptionManager::class.java)
            (sm?.activeSubscriptionInfoList?.mapNotNull { info -> info.simSlotIndex.takeIf { it >= 0 } }
                ?.distinct()?.sorted()) ?: emptyList()
        } catch (_: SecurityException) {
            emptyList()
        } catch (_: UnsupportedOperationException) {
            emptyList()
        }
    }

    // The same scroll behavior is passed to the top bar and to the list's nestedScroll, which
    // links the app bar's reaction to the list's scrolling.
    val scrollBehavior = MiuixScrollBehavior()

    // 通过系统属性判断是否提供 5G 开关，读取失败时默认显示。
    val supports5g = remember {
        // Calls SystemProperties.get(String) by reflection. Any non-empty value shows the 5G row,
        // and any failure (class or method not found, invocation error, failed cast) falls back to
        // true. remember has no key, so this is read only once.
        runCatching {
            val value = Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "ro.miui.support_5g_choice") as String
            value.isNotEmpty()
        }.getOrDefault(true)
    }

    // Value-to-label pairs for the dropdowns; the first element of a pair is what gets stored in
    // the settings.
    val onOffOptions = listOf(
        true to stringResource(R.string.option_on),
        false to stringResource(R.string.option_off),
    )
    // Performance codes 0, 1 and 2. Code 0 is also what the row stores when it is switched on and
    // what it shows while the setting is null.
    val performanceOptions = listOf(
        0 to stringResource(R.string.performance_balanced),
        1 to stringResource(R.string.performance_high),
        2 to stringResource(R.string.performance_power_save),
    )
    // Rebuilt on every composition from simSlots and empty while detection is pending. Slots 0 and
    // 1 get fixed labels, and higher indexes use a numbered label. For example, slot 2 is shown
    // with the number 3 (idx + 1).
    val simOptions = buildList {
        simSlots?.forEach { idx ->
            val label = when (idx) {
                0 -> stringResource(R.string.sim_slot_1)
                1 -> stringResource(R.string.sim_slot_2)
                else -> stringResource(R.string.sim_slot_n, idx + 1)
            }
            add(idx to label)
        }
    }

    GlassPageScaffold(
        topBar = {
            val backdrop = LocalPageBackdrop.current
            GlassTopAppBar(
                title = stringResource(R.string.device_control),
                enableBlur = true,
                backdrop = backdrop,
                scrollBehavior = scrollBehavior,
                navigationIcon = { GlassBackButton(onBack) },
            )
        },
    ) { innerPadding ->
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxSize()
                    .scrollEndHaptic()
                    .overScrollVertical()
                    .nestedScroll(scrollBehavior.nestedScrollConnection),
            contentPadding = innerPadding,
        ) {

            item {
                // Top gap before the first row.
                Spacer(modifier = Modifier.height(6.dp))
            }

            item {
                // Switching on stores 0 rather than the dropdown's current choice; switching off
                // stores null.
                DropdownSettingItem(
                    title = stringResource(R.string.performance_mode),
                    summary = stringResource(R.string.performance_mode_desc),
                    checked = modeState.settings.performanceMode != null,
                    onCheckedChange = {
                        validateAndSave(modeState.copy(settings = modeState.settings.copy(performanceMode = if (it) 0 else null)))
                    },
                    modeValue = modeState.settings.performanceMode ?: 0,
                    modeOptions = performanceOptions,
                    onModeChange = {
                        validateAndSave(modeState.copy(settings = modeState.settings.copy(performanceMode = it)))
                    },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            // 设备不支持 5G 时整项隐藏。
            if (supports5g) {
                // Only the row is hidden. A stored enable5g = true still counts in the
                // airplane-mode conflict check even when the row is not shown.
                item {
                    DropdownSettingItem(
                        title = stringResource(R.string.five_g_network),
                        summary = stringResource(R.string.five_g_network_desc),
                        checked = modeState.settings.enable5g != null,
                        onCheckedChange = {
                            validateAndSave(modeState.copy(settings = modeState.settings.copy(enable5g = if (it) true else null)))
                        },
                        modeValue = modeState.settings.enable5g ?: true,
                        modeOptions = onOffOptions,
                        onModeChange = { validateAndSave(modeState.copy(settings = modeState.settings.copy(enable5g = it))) },
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }

            item {
                // Switching on stores true. With airplane mode already on, this alone triggers the
                // conflict, and the switch stays off.
                DropdownSettingItem(
                    title = stringResource(R.string.wifi_control),
                    summary = stringResource(R.string.wifi_control_desc),
                    checked = modeState.settings.enableWifi != null,
                    onCheckedChange = {
                        validateAndSave(modeState.copy(settings = modeState.settings.copy(enableWifi = if (it) true else null)))
                    },
                    modeValue = modeState.settings.enableWifi ?: true,
                    modeOptions = onOffOptions,
                    onModeChange = { validateAndSave(modeState.copy(settings = modeState.settings.copy(enableWifi = it))) },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            item {
                // Same pattern as Wi-Fi: enabling Bluetooth while airplaneMode is true is rejected
                // by validateAndSave.
                DropdownSettingItem(
                    title = stringResource(R.string.bluetooth_control),
                    summary = stringResource(R.string.bluetooth_control_desc),
                    checked = modeState.settings.enableBluetooth != null,
                    onCheckedChange = {
                        validateAndSave(modeState.copy(settings = modeState.settings.copy(enableBluetooth = if (it) true else null)))
                    },
                    modeValue = modeState.settings.enableBluetooth ?: true,
                    modeOptions = onOffOptions,
                    onModeChange = { validateAndSave(modeState.copy(settings = modeState.settings.copy(enableBluetooth = it))) },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            item {
                // Hotspot follows the same null/true/false pattern and is not part of the conflict
                // test.
                DropdownSettingItem(
                    title = stringResource(R.string.hotspot_control),
                    summary = stringResource(R.string.hotspot_control_desc),
                    checked = modeState.settings.enableHotspot != null,
                    onCheckedChange = {
                        validateAndSave(modeState.copy(settings = modeState.settings.copy(enableHotspot = if (it) true else null)))
                    },
                    modeValue = modeState.settings.enableHotspot ?: true,
                    modeOptions = onOffOptions,
                    onModeChange = { validateAndSave(modeState.copy(settings = modeState.settings.copy(enableHotspot = it))) },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            item {
                // Silent mode follows the same null/true/false pattern.
                DropdownSettingItem(
                    title = stringResource(R.string.silent_mode),
                    summary = stringResource(R.string.silent_mode_desc),
                    checked = modeState.settings.silentMode != null,
                    onCheckedChange = {
                        validateAndSave(modeState.copy(settings = modeState.settings.copy(silentMode = if (it) true else null)))
                    },
                    modeValue = modeState.settings.silentMode ?: true,
                    modeOptions = onOffOptions,
                    onModeChange = { validateAndSave(modeState.copy(settings = modeState.settings.copy(silentMode = it))) },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            item {
                // Unlike the other on/off rows, switching this on stores false, so enabling the
                // row never causes a conflict by itself. Only choosing the on option while Wi-Fi,
                // Bluetooth or 5G is true is rejected.
                DropdownSettingItem(
                    title = stringResource(R.string.airplane_mode),
                    summary = stringResource(R.string.airplane_mode_desc),
                    checked = modeState.settings.airplaneMode != null,
                    onCheckedChange = {
                        validateAndSave(modeState.copy(settings = modeState.settings.copy(airplaneMode = if (it) false else null)))
                    },
                    modeValue = modeState.settings.airplaneMode ?: false,
                    modeOptions = onOffOptions,
                    onModeChange = { validateAndSave(modeState.copy(settings = modeState.settings.copy(airplaneMode = it))) },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            // 可选的卡槽来自检测到的 SIM，开启时默认选第一个。
            item {
                // Copied into a local val so the null and isEmpty checks below can smart-cast it.
                // The summary shows detecting, none found or the normal description.
                val slots = simSlots
                // Switching on picks the first detected slot, or 0 when none has been detected
                // yet. The shown value uses the same fallback while the setting is null, so switch
                // and dropdown agree.
                DropdownSettingItem(
                    title = stringResource(R.string.preferred_sim),
                    summary = when {
                        slots == null -> stringResource(R.string.sim_detecting)
                        slots.isEmpty() -> stringResource(R.string.sim_none_detected)
                        else -> stringResource(R.string.preferred_sim_desc)
                    },
                    checked = modeState.settings.preferredSimSlot != null,
                    onCheckedChange = { wantsOn ->
                        validateAndSave(
                            modeState.copy(
                                settings = modeState.settings.copy(
                                    preferredSimSlot = if (wantsOn) (simOptions.firstOrNull()?.first ?: 0) else null,
                                ),
                            ),
                        )
                    },
                    modeValue = modeState.settings.preferredSimSlot ?: (simOptions.firstOrNull()?.first ?: 0),
                    modeOptions = simOptions,
                    onModeChange = {
                        validateAndSave(modeState.copy(settings = modeState.settings.copy(preferredSimSlot = it)))
                    },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            // The error card is placed directly under the airplane and SIM rows and is only
            // composed while a conflict message is set.
            if (conflictError != null) {
                item {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    ) {
                        // conflictError is a delegated var, so Kotlin cannot smart-cast it after
                        // the null check above. The elvis operator only satisfies the non-null
                        // parameter type.
                        Text(
                            text = conflictError ?: "",
                            modifier = Modifier.padding(16.dp),
                            color = MiuixTheme.colorScheme.error,
                        )
                    }
                }
            }

            item {
                // Motion sickness relief uses the same pattern: on stores true, off stores null,
                // and the dropdown stores the chosen Boolean.
                DropdownSettingItem(
                    title = stringResource(R.string.motion_sickness_relief),
                    summary = stringResource(R.string.motion_sickness_relief_desc),
                    checked = modeState.settings.enableMotionSicknessRelief != null,
                    onCheckedChange = {
                        validateAndSave(
                            modeState.copy(
                                settings =
                                    modeState.settings.copy(
                                        enableMotionSicknessRelief = if (it) true else null,
                                    ),
                            ),
                        )
                    },
                    modeValue = modeState.settings.enableMotionSicknessRelief ?: true,
                    modeOptions = onOffOptions,
                    onModeChange = {
                        validateAndSave(
                            modeState.copy(
                                settings =
                                    modeState.settings.copy(
                                        enableMotionSicknessRelief = it,
                                    ),
                            ),
                        )
                    },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }

            item {
                // Bottom gap after the last row inside the scaffold's content padding.
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}
