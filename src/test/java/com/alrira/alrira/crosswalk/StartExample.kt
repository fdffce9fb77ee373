/*
 * Runs a real game folder through MainActivity and prints the load log and the last page. It
 * asserts nothing, so it fails only when startup throws or gameFolder is missing.
 */
package com.alrira.alrira.crosswalk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's start example, left out of the default test run:
 * mvn -q test -Dtest=StartExample -DgameFolder=DIR -Dtype=TYPE
 * It starts MainActivity as a host app does and prints the pages that the web view loaded and what
 * the resource client served for the last one.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        // error throws when the property is absent, failing with the usage hint.
        val folder = File(System.getProperty("gameFolder") ?: error("give -DgameFolder=DIR"))
        val activity = startGame(launchIntent(folder, System.getProperty("type", "rpgmmv")))
        webviewLog("loaded ").forEach { println("loaded $it") }
        println("served for it:")
        println(shadowOf(activity.webview).lastLoadDataWithBaseURL?.data)
    }
}
