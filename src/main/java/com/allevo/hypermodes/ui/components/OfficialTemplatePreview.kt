package com.allevo.hypermodes.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allevo.hypermodes.R
import com.allevo.hypermodes.data.WallpaperItem
import com.allevo.hypermodes.data.WallpaperSet
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Card

/** Reads the lock screen style JSON that a wallpaper item carries. */
object OfficialTemplatePreview {
    /** The clock of a lock screen style; [others] holds its remaining fields as text. */
    data class ClockBeanFields(
        val clockId: String?,
        val lockStyleClockId: String?,
        val others: Map<String, String>,
    )

    fun lockscreenInfo(json: String): JSONObject = JSONObject(json)

    /** The "clockBean" object of the style, or null when the style has none. */
    fun parseClockBeanFields(json: String): ClockBeanFields? {
        val bean = JSONObject(json).optJSONObject("clockBean") ?: return null
        val ids = setOf("clockId", "lockStyleClockId")
        return ClockBeanFields(
            clockId = bean.optString("clockId").ifEmpty { null },
            lockStyleClockId = bean.optString("lockStyleClockId").ifEmpty { null },
            others = bean.keys().asSequence().filterNot { it in ids }.associateWith { bean.opt(it).toString() },
        )
    }

    /** A view of the lock screen: the wallpaper scaled to the target size, or null without one. */
    fun createClockContainer(
        context: Context,
        lockscreenJson: String?,
        wallpaper: Bitmap?,
        subjectMaskPath: String?,
        targetWidthPx: Int,
        targetHeightPx: Int,
    ): View? = wallpaper?.let {
        ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(Bitmap.createScaledBitmap(it, targetWidthPx.coerceAtLeast(1), targetHeightPx.coerceAtLeast(1), true))
        }
    }
}

/**
 * The mode's lock screen and home screen wallpapers, each falling back to the current system one
 * ([previewWallpaper]) when the mode keeps none; tapping a side edits it, tapping a preview
 * refreshes the current one.
 */
@Composable
fun WallpaperOverviewCard(
    wallpaper: WallpaperSet?,
    previewWallpaper: WallpaperSet,
    previewVersion: Int,
    onEditLockScreen: () -> Unit,
    onEditDesktop: () -> Unit,
    onRefreshPreview: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            listOf(
                Triple(wallpaper?.lock ?: previewWallpaper.lock, R.string.wallpaper_edit_lock, onEditLockScreen),
                Triple(wallpaper?.desktop ?: previewWallpaper.desktop, R.string.wallpaper_edit_desktop, onEditDesktop),
            ).forEachIndexed { index, (item, label, onEdit) ->
                Column(modifier = Modifier.weight(1f)) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(180.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(onClick = onRefreshPreview),
                    ) {
                        WallpaperPreview(item, previewVersion, lockScreen = index == 0)
                    }
                    GlassActionButton(
                        text = stringResource(label),
                        onClick = onEdit,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                }
            }
        }
    }
}

@Composable
private fun WallpaperPreview(item: WallpaperItem?, version: Int, lockScreen: Boolean) {
    val path = item?.imagePath ?: item?.sysImagePath
    val bitmap = remember(path, version) {
        path?.let { BitmapFactory.decodeFile(it, BitmapFactory.Options().apply { inSampleSize = 4 }) }
    }
    if (bitmap == null) return
    if (lockScreen) {
        // The factory of the lock preview runs once, so a new image or version builds a new one.
        key(path, version) {
            OfficialLockPreview(
                item?.lockStyleJson, bitmap, item?.subjectMaskPath, bitmap.width, bitmap.height,
                onLoadResult = {}, modifier = Modifier.fillMaxSize(),
            )
        }
    } else {
        Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}
