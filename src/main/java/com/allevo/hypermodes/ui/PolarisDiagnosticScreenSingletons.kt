/*
 * Supplies composable pieces for a diagnostic screen's lazy list: one info card about a geofencing
 * probe and two 16dp spacers. The card item wraps probeInfoCardContent, which stacks a headline
 * and two summary paragraphs. Every value is top-level, so each lambda instance is reused.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.allevo.hypermodes.R

import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Reads probeInfoCardContent only when composed, after all top-level values here are set, so
 * declaring it further down works.
 */
internal val probeInfoCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = probeInfoCardContent
        )
    }

internal val probeInfoSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

/**
 * Same 16dp as probeInfoSpacer, kept separate for the end of the list.
 */
internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

/**
 * The inner Column adds 16dp padding inside the Card's own column.
 */
internal val probeInfoCardContent: @Composable ColumnScope.() -> Unit = {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = stringResource(R.string.polaris_probe_geofencing),
                    style = MiuixTheme.textStyles.headline2
                )
                // This 8dp gap and the one below separate title, description and requirements.
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.polaris_probe_description),
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    style = MiuixTheme.textStyles.body2
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.polaris_probe_requirements),
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    style = MiuixTheme.textStyles.body2
                )
            }
        }
