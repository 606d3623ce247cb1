/*
 * Holds ready-made composable lambdas for the mode detail screen: section titles, two "add" rows
 * and a vertical gap. Each is a val in an object, so each lambda object is created once and the
 * same reference is passed on every recomposition. The titles and the gap extend LazyItemScope, so
 * they fit as lazy list item content. The two rows extend ColumnScope, so they fit as column-style
 * card content. Text comes from stringResource at composition time, so it follows the current
 * locale.
 */
package com.allevo.hypermodes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Holds state-free values only, so sharing one instance across screens adds no shared mutable
 * data.
 */
internal object ModeDetailScreenSingletons {
    /**
     * Renders the "when to turn on" title with start 28, top 16 and bottom 8 dp padding. The end
     * padding is 0.
     */
    internal val whenToTurnOnHeaderA: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(
            text = stringResource(R.string.when_to_turn_on),
            modifier = Modifier.padding(start = 28.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
        )
    }

    /**
     * Matches whenToTurnOnHeaderA in text and padding but is a separate lambda object.
     */
    internal val whenToTurnOnHeaderB: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(
            text = stringResource(R.string.when_to_turn_on),
            modifier = Modifier.padding(start = 28.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
        )
    }

    /**
     * Uses a 4 dp top inset instead of the 16 dp the other titles use, so it sits closer to
     * whatever is above it.
     */
    internal val drivingDevicesHeader: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(
            stringResource(R.string.driving_devices_title),
            Modifier.padding(start = 28.dp, top = 4.dp, end = 0.dp, bottom = 8.dp)
        )
    }

    // "+" glyph followed by the "add device" label, used as card content
    internal val addDeviceRow: @Composable (ColumnScope.() -> Unit) = {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The glyph gets the larger title2 style and an explicit onSurface color, while the
            // label uses body1 with the default color.
            Text(
                text = "\uFF0B",
                color = MiuixTheme.colorScheme.onSurface,
                style = MiuixTheme.textStyles.title2,
            )
            // Fixed 16 dp horizontal gap between glyph and label.
            Spacer(Modifier.width(16.dp))
            Text(
                text = stringResource(R.string.add_device),
                style = MiuixTheme.textStyles.body1,
            )
        }
    }

    /**
     * Third lambda with the same text and padding as whenToTurnOnHeaderA.
     */
    internal val whenToTurnOnHeaderC: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(
            text = stringResource(R.string.when_to_turn_on),
            modifier = Modifier.padding(start = 28.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
        )
    }

    // "+" glyph followed by the "add trigger" label, used as card content
    internal val addTriggerRow: @Composable (ColumnScope.() -> Unit) = {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Laid out exactly like addDeviceRow; only the label string differs.
            Text(
                text = "\uFF0B",
                color = MiuixTheme.colorScheme.onSurface,
                style = MiuixTheme.textStyles.title2,
            )
            Spacer(Modifier.width(16.dp))
            Text(
                text = stringResource(R.string.add_trigger),
                style = MiuixTheme.textStyles.body1,
            )
        }
    }

    internal val wallpaperHeader: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(
            text = stringResource(R.string.wallpaper),
            modifier = Modifier.padding(start = 28.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
        )
    }

    /**
     * Shares the standard 28/16/0/8 dp title padding with the wallpaper and more-settings titles.
     */
    internal val notifFilterHeader: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(
            text = stringResource(R.string.notif_filter),
            modifier = Modifier.padding(start = 28.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
        )
    }

    internal val moreSettingsHeader: @Composable (LazyItemScope.() -> Unit) = {
        SmallTitle(
            text = stringResource(R.string.more_settings),
            modifier = Modifier.padding(start = 28.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
        )
    }

    /**
     * Emits only a 24 dp tall blank space as a list item.
     */
    internal val spacer24: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(24.dp))
    }
}
