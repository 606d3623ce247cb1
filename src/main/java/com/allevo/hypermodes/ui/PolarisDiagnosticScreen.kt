/*
 * Shows a diagnostic page that runs one Polaris probe through PolarisProbeTestUtil.runProbe and
 * shows its result. Two remembered state values drive the page: running disables the button and
 * swaps its label, and probeResult adds a result card once it is non-null. A click sets running,
 * clears the previous result and starts the probe, whose callback stores the new result and clears
 * running. localizedProbeReport turns each result variant into text by filling a variant-specific
 * string and wrapping it in a shared report body.
 */
package com.allevo.hypermodes.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.systemserver.trigger.PolarisProbeTestUtil
import com.allevo.hypermodes.ui.components.GlassActionButton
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

/**
 * Polaris service diagnostic page.
 */
@Composable
fun PolarisDiagnosticScreen(onBack: () -> Unit) {
    // Read during composition so that the click lambda, which runs outside composition, can pass
    // it to runProbe.
    val context = LocalContext.current
    // True from the click until the probe callback fires, and the button is disabled for that
    // whole time, so this screen cannot start a second probe while one is pending.
    var running by remember { mutableStateOf(false) }
    // Null before the first run and again during each run, and the result card exists only while
    // this holds a value.
    var probeResult by remember { mutableStateOf<PolarisProbeTestUtil.ProbeResult?>(null) }

    // The same behavior object goes to the top bar and to the list's nestedScroll modifier, so the
    // bar responds to list scrolling.
    val topBarScrollBehavior = MiuixScrollBehavior()

    // The system back gesture uses the same onBack as the bar's back button, so both exits behave
    // alike.
    BackHandler(onBack = onBack)

    GlassPageScaffold(
        topBar = {
            GlassTopAppBar(
                title = stringResource(R.string.polaris_probe_title),
                defaultWindowInsetsPadding = true,
                backdrop = LocalPageBackdrop.current,
                scrollBehavior = topBarScrollBehavior,
                navigationIcon = {
                    GlassBackButton(onClick = onBack)
                },
            )
        },
    ) { contentPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .scrollEndHaptic()
                .overScrollVertical()
                .nestedScroll(topBarScrollBehavior.nestedScrollConnection),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = contentPadding.calculateTopPadding() + 16.dp,
                end = 16.dp,
                bottom = 16.dp,
            ),
        ) {
            item {
                Text(
                    text = stringResource(R.string.polaris_probe_title),
                    style = MiuixTheme.textStyles.title1,
                )
            }
            item {
                Text(
                    text = stringResource(R.string.polaris_probe_desc),
                    style = MiuixTheme.textStyles.body2,
                )
            }
            // The label and the enabled flag both follow running, so while a probe is pending the
            // button shows the running text and ignores taps.
            item {
                GlassActionButton(
                    text = if (running) {
                        stringResource(R.string.polaris_probe_running)
                    } else {
                        stringResource(R.string.polaris_probe_run)
                    },
                    onClick = {
                        running = true
                        probeResult = null
                        PolarisProbeTestUtil.runProbe(context) { result ->
                            probeResult = result
                            // running is cleared only in this callback, so if runProbe never calls
                            // back, the button stays disabled until the screen leaves composition.
                            running = false
                        }
                    },
                    enabled = !running,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                Text(
                    text = stringResource(R.string.polaris_probe_note),
                    style = MiuixTheme.textStyles.body2,
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                )
            }
            // This item is left out entirely while probeResult is null, so the old card disappears
            // the moment a new run begins.
            probeResult?.let { result ->
                item {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                text = stringResource(R.string.polaris_probe_result),
                                style = MiuixTheme.textStyles.headline2,
                            )
                            Spacer(Modifier.height(12.dp))
                            val report = localizedProbeReport(result)
                            // The when covers all three result variants with no else branch. Error
                            // uses the muted summary color, which sets a failed probe apart from a
                            // definite unsupported answer shown in the error color.
                            val reportColor = when (result) {
                                is PolarisProbeTestUtil.ProbeResult.Supported ->
                                    MiuixTheme.colorScheme.primary

                                is PolarisProbeTestUtil.ProbeResult.Unsupported ->
                                    MiuixTheme.colorScheme.error

                                is PolarisProbeTestUtil.ProbeResult.Error ->
                                    MiuixTheme.colorScheme.onSurfaceVariantSummary
                            }
                            Text(
                                text = report,
                                style = MiuixTheme.textStyles.body2.copy(fontFamily = FontFamily.Monospace),
                                color = reportColor,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Builds the localized report text for a probe result from string resources. */
@Composable
private fun localizedProbeReport(result: PolarisProbeTestUtil.ProbeResult): String {
    // Each variant fills its own string resource. For Unsupported, a non-null failureReason is
    // first formatted through polaris_report_failure and that text fills the second slot. A null
    // failureReason becomes an empty string, so that slot stays blank while resultType and message
    // still appear.
    val detail = when (result) {
        is PolarisProbeTestUtil.ProbeResult.Supported ->
            stringResource(R.string.polaris_report_supported, result.message)

        is PolarisProbeTestUtil.ProbeResult.Unsupported -> stringResource(
            R.string.polaris_report_unsupported,
            result.resultType,
            result.failureReason?.let { stringResource(R.string.polaris_report_failure, it) }.orEmpty(),
            result.message,
        )

        is PolarisProbeTestUtil.ProbeResult.Error ->
            stringResource(R.string.polaris_report_error, result.message)
    }
    // Every variant's detail passes through this one outer template, so the framing text shared by
    // all reports lives in a single resource.
    return stringResource(R.string.polaris_report_body, detail)
}
