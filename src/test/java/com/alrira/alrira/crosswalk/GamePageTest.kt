/*
 * Checks MainActivity's game page from the outside: which bytes the resource client returns for
 * game, asset, remote and escaping URLs, and which bundled scripts are evaluated into the page. It
 * also checks how the NWJSApi file object splits reads and writes between the game folder and the
 * per-id folder, and how console messages and downloads are handled. Each test writes files into a
 * fresh temporary game folder, starts the activity through startGame, then calls its web view's
 * clients directly.
 */
package com.alrira.alrira.crosswalk

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.xwalk.core.XWalkUIClient
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files

/** The game page's jobs, each through MainActivity started from its launch intent. */
@RunWith(RobolectricTestRunner::class)
class GamePageTest {
    /**
     * A var because some tests swap in a folder on external storage, or one for another game type,
     * before starting.
     */
    private var folder = Files.createTempDirectory("game").toFile()

    /**
     * The file's text defaults to its own path, and missing parent folders are created first.
     */
    private fun file(path: String, text: String = path) =
        File(folder, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /**
     * MV games keep their index under www and other types keep it at the folder root; extras runs
     * after launchIntent's defaults, so it can override any of them.
     */
    private fun start(type: String = "rpgmmv", extras: Intent.() -> Unit = {}): MainActivity {
        file(if (type == "rpgmmv") "www/index.html" else "index.html", "<html>game</html>")
        return startGame(launchIntent(folder, type).apply(extras))
    }

    private fun MainActivity.serve(path: String) = String(served(this, "file://$folder/$path"))

    @Test
    fun gameFilesAreServedWithTheirFallbacks() {
        // These exist before start, so the cache built at start knows them; the requests below
        // differ in case and punctuation, as Actor_1-A.png asked for as actor_1a.png.
        file("www/img/pictures/Actor_1-A.png", "actor")
        file("www/audio/se/Cursor.rpgmvo", "cursor")
        file("main.html", "main")
        file("www/img/faces/Face.PNG", "face")
        val activity = start()
        // written after the file cache was built, so only the alternate names find them
        file("www/audio/bgm/Theme.ogg", "ogg")
        file("www/img/a.png", "png")
        file("www/movies/intro.webm", "webm")
        file("www/data/script.sl", "sl")
        val outside = File.createTempFile("outside", ".txt").apply { writeText("secret") }

        assertEquals("<html>game</html>", activity.serve("www/index.html"))
        assertEquals("actor", activity.serve("www/img/pictures/actor_1a.png"))
        assertEquals("face", activity.serve("www/img/faces/face.png"))
        // A request for index.html falls back to main.html at the folder root.
        assertEquals("main", activity.serve("index.html"))
        assertEquals("ogg", activity.serve("www/audio/bgm/Theme.m4a"))
        assertEquals("png", activity.serve("www/img/a.bmp"))
        assertEquals("webm", activity.serve("www/movies/intro.mp4"))
        assertEquals("sl", activity.serve("www/data/script.txt"))
        // Missing images and audio get the bundled null.png and null.ogg placeholders rather than
        // nothing.
        assertEquals(activity.asset("null.png"), activity.serve("www/img/missing.png"))
        assertEquals(activity.asset("null.ogg"), activity.serve("www/audio/se/missing.ogg"))
        // A missing .rpgmvo is answered with another encrypted file from the same folder.
        assertEquals("cursor", activity.serve("www/audio/se/Other.rpgmvo"))
        assertEquals(activity.asset("NWJS.js"), String(served(activity, "file:///android_asset/NWJS.js")))
        // A file outside the game folder is served as empty bytes.
        assertEquals("", String(served(activity, "file://$outside")))
    }

    @Test
    fun remoteUrlIsFetchedWithItsContentTypeOrLeftToTheWebView() {
        val activity = start()
        // Port 0 lets the system pick a free loopback port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/data.json") {
            val body = """{"a":1}""".toByteArray()
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        server.start()
        val url = "http://localhost:${server.address.port}/data.json"
        try {
            val response = activity.webview.resourceClient!!.shouldInterceptLoadRequest(activity.webview, url)!!
            // The charset part of the header is dropped, leaving only the MIME type.
            assertEquals("application/json", response.mimeType)
            assertEquals("""{"a":1}""", String(response.data.readBytes()))
        } finally {
            server.stop(0)
        }
        // unreachable now: not intercepted, so the web view's own load reports the failure
        assertNull(activity.webview.resourceClient!!.shouldInterceptLoadRequest(activity.webview, url))
    }

    @Test
    fun servingKeepsToTheGameFolderAndToItsOrder() {
        file("www/img/system/Loading.png", "the game's own")
        file("www/img/c.bmp", "bmp")
        file("www/img/c.png", "png")
        file("www/audio/se/a.rpgmvo", "se")
        file("www/audio/me/a.rpgmvo", "me")
        file("www/audio/bgm/b.ogg", "bgm")
        // A sibling folder whose path starts with the game folder's path, so a plain prefix match
        // on the path would let it through.
        val sibling = File(folder.path + "2", "x.png").apply { parentFile!!.mkdirs(); writeText("sibling") }
        val activity = start()

        // bundled scripts by name wherever they are asked for, before the folder check
        assertEquals(activity.asset("Cheat_Menu.js"), String(served(activity, "file:///elsewhere/Cheat_Menu.js")))
        // outside the folder: empty, not the file nor a placeholder
        assertEquals("", activity.serve("www/../../${folder.name}2/x.png"))
        assertEquals("", String(served(activity, "file://$sibling")))
        // the bundled loading image over the game's own, an existing file over an alternate name
        assertEquals(activity.asset("Loading.png"), activity.serve("www/img/system/Loading.png"))
        assertEquals("bmp", activity.serve("www/img/c.bmp"))
        // an encrypted file in the same folder first, else one elsewhere in the game
        assertEquals("se", activity.serve("www/audio/se/b.rpgmvo"))
        assertEquals("me", activity.serve("www/audio/me/b.rpgmvo"))
        // bgm holds no .rpgmvo, so either the se or the me file may answer.
        assertTrue(activity.serve("www/audio/bgm/z.rpgmvo") in setOf("se", "me"))
        // A missing file of a type with no placeholder comes back empty.
        assertEquals("", activity.serve("www/data/missing.json"))
    }

    @Test
    fun mvPageGetsNwjsThenLocalSavesThenCheatMenu() {
        start()
        // NWJS.js is expected twice, before JoiMV.js and then Cheat_Menu.js.
        assertEquals(listOf("NWJS", "NWJS", "JoiMV", "Cheat_Menu"), injected())
    }

    @Test
    fun localSavesOffLeaveOutJoiMvAndOtherGamesGetNwjsAlone() {
        // uselocalsaves false drops JoiMV.js only.
        start { putExtra("uselocalsaves", false) }
        assertEquals(listOf("NWJS", "NWJS", "Cheat_Menu"), injected())
        // The log is cleared so injected() sees only the second game's scripts.
        ShadowLog.clear()
        folder = Files.createTempDirectory("html").toFile()
        start("html")
        assertEquals(listOf("NWJS", "NWJS"), injected())
    }

    /**
     * Takes the asset script's name from each evaluate log line; the !! fails the test if a line
     * names no android_asset script.
     */
    private fun injected() =
        webviewLog("evaluate ").map { Regex("android_asset/(\\w+)\\.js").find(it)!!.groupValues[1] }

    @Test
    fun fileApiReadsTheGameAndIdFoldersAndWritesTheIdFolder() {
        file("www/data/Map001.json", "map")
        val activity = start { putExtra("webgl", false) }
        val api = activity.api()
        // Writes made through the API land under this per-id folder, not in the game folder.
        val saveDir = File(activity.idFolder(), "www/save")

        api.mkdirSync("www/save")
        // An absolute path inside the game folder is written under the id folder, keeping its
        // relative part.
        api.writeFileSync("$folder/www/save/note.txt", "note")
        assertEquals("note", File(saveDir, "note.txt").readText())
        // existsSync sees both the game's own file and the redirected write.
        assertTrue(api.existsSync("www/data/Map001.json") && api.existsSync("$folder/www/save/note.txt"))
        assertEquals("map", api.readFileSync("$folder/www/data/Map001.json"))
        // A relative path is looked up too, finding the note in the id folder.
        assertEquals("note", api.readFileSync("www/save/note.txt"))
        assertEquals(listOf("note.txt"), api.readdirSync("www/save").toList())
        api.unlinkSync("www/save/note.txt")
        assertFalse(api.existsSync("www/save/note.txt"))
        assertEquals(folder.absolutePath, api.execDir())
        // The webgl extra was false, so isWebGL reports false.
        assertFalse(api.isWebGL())
    }

    @Test
    fun gameFolderOnExternalStorageIsWrittenInPlace() {
        val storage = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // With the game folder under external storage, writes go to the game folder itself, and
        // saveFile puts saves in its save folder.
        folder = Files.createTempDirectory(storage.toPath(), "game").toFile()
        val api = start().api()
        api.writeFileSync("www/data/new.json", "{}")
        api.saveFile("file1.rpgsave", "save")
        assertEquals("{}", File(folder, "www/data/new.json").readText())
        assertEquals("save", File(folder, "save/file1.rpgsave").readText())
    }

    @Test
    fun fileApiRefusesPathsThatClimbOutOfItsFolders() {
        // A file beside the game folder, reachable only through ../.
        val secret = File(folder.parentFile, "${folder.name}-secret.txt").apply { writeText("secret") }
        val activity = start()
        val api = activity.api()
        val kept = File(activity.idFolder(), "kept.txt").apply { parentFile!!.mkdirs(); writeText("kept") }
        val escaped = File(activity.idFolder().parentFile, "escaped.txt")

        assertFalse(api.existsSync("../${secret.name}"))
        assertEquals("", api.readFileSync("../${secret.name}"))
        assertEquals(0, api.readdirSync("..").size)
        // None of these three writes may create anything outside the id folder, checked just
        // below.
        api.writeFileSync("../escaped.txt", "x")
        api.mkdirSync("../escaped.txt")
        api.saveFile("../../escaped.txt", "x")
        assertFalse(escaped.exists())
        // Now the file exists, so removal through ../ must leave it in place.
        escaped.writeText("kept")
        api.unlinkSync("../escaped.txt")
        // kept is inside the id folder, but ../kept.txt points one level above it, so these calls
        // find nothing.
        assertFalse(api.isFileExists("../kept.txt"))
        assertEquals("", api.getFile("../kept.txt"))
        api.removeFile("../kept.txt")
        assertTrue(escaped.exists() && kept.exists())
    }

    @Test
    fun savesAreKeptInTheIdSaveFolder() {
        val activity = start()
        val api = activity.api()
        // Saves land in the id folder's save subfolder, and getFile on a missing save gives an
        // empty string.
        val save = File(activity.idFolder(), "save/file1.rpgsave")

        api.saveFile("file1.rpgsave", "data")
        assertEquals("data", save.readText())
        assertTrue(api.isFileExists("file1.rpgsave"))
        assertEquals("data", api.getFile("file1.rpgsave"))
        api.removeFile("file1.rpgsave")
        assertFalse(save.exists() || api.isFileExists("file1.rpgsave"))
        assertEquals("", api.getFile("file1.rpgsave"))
    }

    @Test
    fun consoleMessagesAreLogged() {
        val webview = start().webview
        // Logged under the NWJSActivity tag as the message, "from" the source, and "line" with the
        // number.
        webview.uiClient!!.onConsoleMessage(
            webview, "Game started", 12, "file:///g/js/main.js", XWalkUIClient.ConsoleMessageType.LOG)
        assertEquals(
            listOf("Game started from file:///g/js/main.js line 12"),
            ShadowLog.getLogsForTag("NWJSActivity").map { it.msg })
    }

    @Test
    fun blobDownloadShowsTheErrorAndOtherDownloadsAreQueued() {
        val activity = start()
        val listener = activity.webview.downloadListener!!
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

        // A blob: URL gets a dialog showing the blob_not_supported text and no download request.
        listener.onDownloadStart("blob:file:///0a1b", null, null, null, 0)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(
            activity.getString(R.string.blob_not_supported),
            dialog.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message).text.toString())
        assertEquals(0, downloads.requestCount)

        // Any other URL is queued once, saved in the public Downloads folder under the URL's last
        // path segment.
        listener.onDownloadStart("https://example.com/files/save1.zip", "agent", null, "application/zip", 10)
        assertEquals(1, downloads.requestCount)
        val queued = activity.getSystemService(DownloadManager::class.java).query(DownloadManager.Query())
        assertTrue(queued.moveToFirst())
        assertEquals("https://example.com/files/save1.zip",
            queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)))
        assertEquals(
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "save1.zip"),
            File(Uri.parse(queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).path!!))
    }
}
