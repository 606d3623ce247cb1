package com.allevo.hypermodes.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.allevo.hypermodes.data.WallpaperItem
import com.allevo.hypermodes.data.WallpaperSet
import com.allevo.hypermodes.ui.components.OfficialTemplatePreview
import java.io.File
import java.util.Arrays
import kotlin.io.readBytes
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONObject

// Top-level helpers that decide whether two wallpaper or lock screen states
// differ: lock screen JSON and clock fields, doodle, smart frame and wallpaper
// info sub-fields, snapshot merging, and pixel-level comparison of image files.

/** Doodle sub-fields compared between two lock screen styles. */
private val DOODLE_FIELDS =
    listOf(
        "solidColor",
        "ribbonColor1",
        "ribbonColor2",
        "isAutoSolidColor",
    )

/** Smart frame sub-fields compared between two lock screen styles. */
private val SMART_FRAME_FIELDS =
    listOf(
        "solidColor",
        "isAutoSolidColor",
        "shape",
    )

/** Wallpaper info sub-fields compared between two lock screen styles. */
private val WALLPAPER_INFO_FIELDS =
    listOf(
        "supportSubject",
        "magicType",
        "largeScreenHierarchyEnable",
    )

/**
 * True when the lock item's style, effect type or image differs; false when this set has no lock item.
 */
private fun WallpaperSet.lockItemChanged(after: WallpaperSet?): Boolean {
    val b = lock ?: return false
    // A lock item that disappears counts as changed.
    val a = after?.lock ?: return true
    if (!sameLockscreenJson(b.lockStyleJson, a.lockStyleJson)) return true
    // A missing effect type equals 0.
    if ((b.effectType ?: 0) != (a.effectType ?: 0)) return true
    return !sameImageFile(b.imagePath, a.imagePath)
}

fun sameLockscreenJson(before: String?, after: String?): Boolean {
    if (before == null || after == null) return before == after
    if (before == after) return true
    // Parsing starts only when the strings already differ, so any parse failure makes the result
    // false.
    return runCatching {
        val ob = OfficialTemplatePreview.lockscreenInfo(before)
        val oa = OfficialTemplatePreview.lockscreenInfo(after)
        // The clock ids are cleared so that only the style fields are compared.
        val cb = OfficialTemplatePreview.parseClockBeanFields(ob.toString())?.copy(clockId = null, lockStyleClockId = null)
        val ca = OfficialTemplatePreview.parseClockBeanFields(oa.toString())?.copy(clockId = null, lockStyleClockId = null)
        if (cb != ca) return@runCatching false
        if (!sameSubFields(ob, oa, "doodle", DOODLE_FIELDS)) return@runCatching false
        if (!sameSubFields(ob, oa, "smartFrame", SMART_FRAME_FIELDS)) return@runCatching false
        sameSubFields(ob, oa, "wallpaperInfo", WALLPAPER_INFO_FIELDS)
    }.getOrElse { before == after }
}

private fun sameSubFields(ob: JSONObject, oa: JSONObject, key: String, fields: List<String>): Boolean {
    val jb = ob.optJSONObject(key)
    val ja = oa.optJSONObject(key)
    if (jb != null && ja != null) {
        if (fields.isEmpty()) return true
        return fields.all { f -> optEquals(jb.opt(f), ja.opt(f)) }
    }
    // A sub-object present on only one side counts as a difference.
    return jb == null && ja == null
}

private fun optEquals(
    a: Any?,
    b: Any?,
): Boolean {
    // An explicit JSON null and an absent key both compare as null.
    val va = if (a === JSONObject.NULL) null else a
    val vb = if (b === JSONObject.NULL) null else b
    return va == vb
}

/**
 * Fills asset paths missing from [after] with those of [before].
 */
private fun mergeSnapshotItem(
    after: WallpaperItem?,
    before: WallpaperItem?,
): WallpaperItem? {
    // A side that is null yields the other side unchanged.
    if (after == null) return before
    if (before == null) return after
    return after.copy(
        imagePath = after.imagePath ?: before.imagePath,
        sysImagePath = after.sysImagePath ?: before.sysImagePath,
        subjectMaskPath = after.subjectMaskPath ?: before.subjectMaskPath,
        sysSubjectMaskPath = after.sysSubjectMaskPath ?: before.sysSubjectMaskPath,
    )
}

private fun WallpaperSet.desktopItemChanged(after: WallpaperSet?): Boolean {
    val b = desktop ?: return false
    val a = after?.desktop ?: return true
    return !sameImageFile(b.imagePath, a.imagePath)
}

/**
 * Files count as the same when their bytes match or when their downsampled pixels
 * differ by less than a small average tolerance.
 */
private fun sameImageFile(
    pathBefore: String?,
    pathAfter: String?,
): Boolean {
    if (pathBefore == null || pathAfter == null) return pathBefore == pathAfter
    val fb = File(pathBefore)
    val fa = File(pathAfter)
    // A missing file never matches, even when both are missing.
    if (!fb.exists() || !fa.exists()) return false
    val rawEqual =
        runCatching {
            Arrays.equals(fb.readBytes(), fa.readBytes())
        }.getOrElse { false }
    if (rawEqual) return true
    return runCatching {
        val bmpB = decodeSampled(fb, maxSide = 48)
        val bmpA = decodeSampled(fa, maxSide = 48)
        // Images of different resolution can decode to different sizes, and then they count as
        // different even if they look alike.
        if (bmpB == null || bmpA == null || bmpB.width != bmpA.width || bmpB.height != bmpA.height) {
            return@runCatching false
        }
        var diff = 0L
        var count = 0
        for (y in 0 until bmpB.height) {
            for (x in 0 until bmpB.width) {
                val c1 = bmpB.getPixel(x, y)
                val c2 = bmpA.getPixel(x, y)
                // Only the red, green and blue bytes are compared, so alpha is ignored.
                diff += abs(((c1 shr 16) and 0xff) - ((c2 shr 16) and 0xff))
                diff += abs(((c1 shr 8) and 0xff) - ((c2 shr 8) and 0xff))
                diff += abs((c1 and 0xff) - (c2 and 0xff))
                count++
            }
        }
        // The limit is an average of less than 24 summed over the three channels per pixel, about
        // 8 per channel. For example, a 48x27 bitmap has 1296 pixels, giving a limit of 31104.
        diff < (count * 24L)
    }.getOrElse { false }
}

private fun decodeSampled(file: File, maxSide: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // The bounds pass fills outWidth and outHeight without decoding pixels, and an unreadable file
    // leaves them non-positive.
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    // The sample doubles while the longest side would stay at or above maxSide after one more
    // halving. For example, with a 4000x3000 image and maxSide 48 it stops at 64, decoding to
    // about 62x46.
    while (max(bounds.outWidth, bounds.outHeight) / sample / 2 >= maxSide) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    return BitmapFactory.decodeFile(file.absolutePath, opts)
}
