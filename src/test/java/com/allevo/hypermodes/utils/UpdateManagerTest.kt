/*
 * Feeds UpdateManager.selectUpdate a hand-built GitHub releases JSON array and checks which
 * release it offers for an installed number, compared against the number that leads each tag, such
 * as 23 in 23-2.3.
 */
package com.allevo.hypermodes.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UpdateManagerTest {
    private val base = "https://github.com/Xposed-Modules-Repo/io.github.example.hypermodes/releases/download"

    /**
     * Emits one release object; draft and prerelease default to false, and the body is "notes
     * <tag>", which the expected UpdateInfo repeats.
     */
    private fun release(tag: String, vararg assets: Pair<String, String>, draft: Boolean = false, prerelease: Boolean = false) =
        """{"tag_name":"$tag","draft":$draft,"prerelease":$prerelease,"body":"notes $tag","assets":[${
            assets.joinToString(",") { (name, url) -> """{"name":"$name","browser_download_url":"$url"}""" }
        }]}"""

    /**
     * Pairs an asset name with a URL under base, the repository's own download path.
     */
    private fun asset(tag: String, name: String) = name to "$base/$tag/$name"

    @Test
    fun selectUpdatePicksTheNewestSignedReleaseFromThisRepository() {
        // Traced for installed 21: 27 is a draft, 26 a prerelease, 25 downloads from another host,
        // and 24 has only debug and unsigned APKs, so 23 wins past its notes.txt asset.
        val body = "[" + listOf(
            release("22-2.2", asset("22-2.2", "hypermodes-2.2.apk")),
            release("27-2.7", asset("27-2.7", "hypermodes-2.7.apk"), draft = true),
            release("26-2.6-beta", asset("26-2.6-beta", "hypermodes-2.6.apk"), prerelease = true),
            release("25-2.5", "hypermodes-2.5.apk" to "https://example.com/25-2.5/hypermodes-2.5.apk"),
            release("24-2.4", asset("24-2.4", "hypermodes-2.4-debug.apk"), asset("24-2.4", "hypermodes-2.4-unsigned.apk")),
            release("23-2.3", asset("23-2.3", "notes.txt"), asset("23-2.3", "hypermodes-2.3.apk")),
            release("21-2.1", asset("21-2.1", "hypermodes-2.1.apk"))
        ).joinToString(",") + "]"

        assertEquals(
            UpdateInfo("2.3", "$base/23-2.3/hypermodes-2.3.apk", "notes 23-2.3"),
            UpdateManager.selectUpdate(body, 21)
        )
        // With 23 installed, no qualifying tag is higher.
        assertNull(UpdateManager.selectUpdate(body, 23))
    }
}
