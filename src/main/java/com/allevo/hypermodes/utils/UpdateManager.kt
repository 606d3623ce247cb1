/*
 * Checks GitHub releases for a newer signed APK of this app. fetchIfNewer makes one request on the
 * IO dispatcher and returns null on a non-success status, a missing body or any exception.
 * Otherwise it passes the JSON and the installed version code to selectUpdate. selectUpdate
 * filters and parses the releases, then returns the newest qualifying one.
 */
package com.allevo.hypermodes.utils

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.text.Regex
import kotlin.text.RegexOption

object UpdateManager {
    private const val TAG = "UpdateManager"
    private const val REPOSITORY = "Xposed-Modules-Repo/io.github.example.hypermodes"
    /**
     * Only the first page of up to 100 releases is fetched, so older releases beyond it are never
     * considered.
     */
    private const val GITHUB_API_URL = "https://api.github.com/repos/$REPOSITORY/releases?per_page=100"
    private const val RELEASE_URL = "https://github.com/$REPOSITORY/releases"
    /**
     * ignoreUnknownKeys lets decoding skip the many response fields the two data classes don't
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }
    internal val client = OkHttpClient()
    // Release tags look like "<versionCode>-<versionName>"
    private val releaseTag = Regex("""([1-9][0-9]*)-([0-9][A-Za-z0-9.-]*)""")
    /**
     * matches() requires the whole asset name to fit this pattern, not just a substring.
     */
    private val apkName = Regex("""[A-Za-z0-9._-]+\.apk""", RegexOption.IGNORE_CASE)

    suspend fun fetchIfNewer(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(GITHUB_API_URL)
            .header("Accept", "application/vnd.github+json")
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string() ?: return@withContext null
                selectUpdate(body, context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch update", e)
            null
        }
    }

    internal fun selectUpdate(body: String, currentVersionCode: Int): UpdateInfo? =
        json.decodeFromString<List<GitHubRelease>>(body).asSequence()
            .filter { !it.draft && !it.prerelease }
            .mapNotNull { release ->
                val match = releaseTag.matchEntire(release.tag) ?: return@mapNotNull null
                val (rawVersionCode, versionName) = match.destructured
                // A tag like "99999999999-1.0" fits the regex but overflows Int, so that release
                // is skipped instead of throwing.
                val versionCode = rawVersionCode.toIntOrNull()
                    ?: return@mapNotNull null
                // An equal version code is rejected, so the installed release is never offered.
                if (versionCode <= currentVersionCode) return@mapNotNull null
                // The first asset that is neither unsigned nor debug wins, and its URL must be
                // exactly this tag's download path.
                val asset = release.assets.firstOrNull { asset ->
                    apkName.matches(asset.name) &&
                        !asset.name.contains("unsigned", ignoreCase = true) &&
                        !asset.name.endsWith("-debug.apk", ignoreCase = true) &&
                        asset.downloadUrl == "$RELEASE_URL/download/${release.tag}/${asset.name}"
                } ?: return@mapNotNull null
                // With current code 10 and tags "12-1.2" and "15-1.5", the maxBy picks 15 and
                // reports "1.5". Absent notes become an empty string.
                versionCode to UpdateInfo(versionName, asset.downloadUrl, release.body.orEmpty())
            }.maxByOrNull { it.first }?.second

    @Serializable private data class GitHubRelease(
        @SerialName("tag_name") val tag: String,
        val draft: Boolean = false,
        val prerelease: Boolean = false,
        val body: String? = null,
        val assets: List<GitHubAsset> = emptyList()
    )
    @Serializable private data class GitHubAsset(
        val name: String,
        @SerialName("browser_download_url") val downloadUrl: String
    )
}
