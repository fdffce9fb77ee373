/*
 * Checks which pages MainActivity loads at start: for each game type it writes the expected page
 * into a temporary folder, starts the game and compares the XWalkView load log and the page data.
 */
package com.alrira.alrira.crosswalk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val folder = Files.createTempDirectory("game").toFile()

    private fun assertStarts(type: String, page: String) {
        File(folder, page).apply { parentFile!!.mkdirs() }.writeText("<html>$page</html>")
        val activity = startGame(launchIntent(folder, type))
        // The caching page always loads first, then the game's own page from the folder.
        assertEquals(
            listOf("file:///android_asset/caching.html", "file://$folder/$page"), webviewLog("loaded "))
        assertEquals("<html>$page</html>", shadowOf(activity.webview).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun mvGameStartsItsWwwIndexAfterTheCachingPage() = assertStarts("rpgmmv", "www/index.html")

    @Test
    fun htmlGameWithoutIndexStartsMainHtml() = assertStarts("html", "main.html")
}
