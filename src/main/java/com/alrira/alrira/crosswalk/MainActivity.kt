/*
 * Runs a game folder inside a full-screen Crosswalk view, with on-screen gamepad keys fed into the
 * view. onCreate reads the game settings from the launch intent and sets up JoiPad. When the
 * runtime reports ready, configWebview installs the download, console, JavaScript and resource
 * hooks, and then loadGame shows a caching page while a background job builds pathMap. When that
 * job completes, the real entry page is chosen on the UI thread. The resource client reads pathMap
 * to serve local files, so requests made before caching finishes see the initial empty map.
 */
package com.alrira.alrira.crosswalk

import android.app.DownloadManager
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.BaseInputConnection
import android.webkit.WebResourceResponse
import android.widget.FrameLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.alrira.joipad.JoiPad

import java.io.File
import java.io.IOException
import java.util.LinkedHashMap

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

import okhttp3.OkHttpClient
import okhttp3.Request

import org.xwalk.core.XWalkActivity
import org.xwalk.core.XWalkDownloadListener
import org.xwalk.core.XWalkResourceClient
import org.xwalk.core.XWalkView

class MainActivity : XWalkActivity() {
    private lateinit var webLay: FrameLayout
    lateinit var webview: XWalkView
    private var httpClient: OkHttpClient? = null
    /**
     * The coroutine scope is built on this job, so cancelling it in onDestroy also cancels a file
     * cache that is still being built.
     */
    private val parentJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + parentJob)
    /**
     * This map is replaced from the IO thread in loadGame and read by shouldInterceptLoadRequest
     * while pages load.
     */
    private var pathMap: Map<String, String> = LinkedHashMap()

    var folder = ""
    var type = ""
    var execFile = ""
    private var id = ""
    private var isLocalSave = true
    private lateinit var inputConnection: BaseInputConnection
    private var isWebGL = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.setFormat(PixelFormat.TRANSLUCENT)

        // On API levels above KITKAT_WATCH, sticky immersive mode hides the status and navigation
        // bars, and they stay hidden after a swipe reveals them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        setContentView(R.layout.activity_main)

        webLay = findViewById(R.id.cwLay)
        webview = findViewById(R.id.cwWeb)

        // The gamepad callbacks below send key events to the web view through this connection, as
        // if they came from a hardware keyboard.
        inputConnection = BaseInputConnection(webview, true)

        id = intent.getStringExtra("id") ?: ""
        folder = intent.getStringExtra("gameFolder")
        type = intent.getStringExtra("type")
        execFile = intent.getStringExtra("execFile")
        isLocalSave = intent.getBooleanExtra("uselocalsaves", true)
        isWebGL = intent.getBooleanExtra("webgl", true)

        // A blank name, or one that does not end in "html", becomes "index.html": "game.exe"
        // becomes "index.html", while "play.html" is kept.
        if (this.execFile.isBlank() or (!this.execFile.endsWith("html"))) {
            this.execFile = "index.html"
        }

        val onDown: (Int) -> Unit = {
            inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        }

        val onUp: (Int) -> Unit = {
            inputConnection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }

        // The view is destroyed before finish() so the page stops running before the activity
        // closes.
        val onClose: () -> Unit = {
            webview.onDestroy()
            finish()
        }

        // The client exists only above KITKAT, and the remote-fetch branch in the resource client
        // has the same version check, so its `!!` never sees null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            httpClient = OkHttpClient()
        }

        // JoiPad gets the overlay layout, the game id and the three callbacks, so gamepad input
        // and closing both go through this activity.
        JoiPad(this, intent, webLay, id, onDown, onUp, onClose).init()
    }

    private fun configWebview() {
        webview.clearCache(true)
        webview.clearFormData()
        webview.settings.builtInZoomControls = true
        webview.settings.setSupportZoom(true)
        webview.isSoundEffectsEnabled = true
        webview.settings.useWideViewPort = true
        webview.setDownloadListener(object : XWalkDownloadListener(this) {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                // A blob URL cannot be passed to DownloadManager, so the user sees an error dialog
                // and the download is dropped.
                if (url!!.startsWith("blob")) {
                    MaterialDialog(this@MainActivity)
                        .title(text = this@MainActivity.resources.getString(R.string.error))
                        .message(text = this@MainActivity.resources.getString(R.string.blob_not_supported))
                        .positiveButton(text = this@MainActivity.resources.getString(R.string.ok)) {
                            it.dismiss()
                        }
                        .show()
                    return
                }
                val request = DownloadManager.Request(Uri.parse(url))
                request.apply {
                    allowScanningByMediaScanner()
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        url.split("/").last()
                    )
                }

                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
            }
        })

        webview.setUIClient(ConsoleLoggingUIClient(this, webview))

        // Page scripts reach CWAPI as the global NWJSApi object. It is rooted at the game folder
        // and gets the id and the WebGL flag.
        webview.addJavascriptInterface(CWAPI(this, File(folder), id, isWebGL), "NWJSApi")

        webview.setResourceClient(object : XWalkResourceClient(webview) {
            override fun shouldInterceptLoadRequest(
                view: XWalkView?,
                url: String?
            ): WebResourceResponse? {
                var response: WebResourceResponse?
                if (url!!.startsWith("file") or (url.contains("127.0.0.1"))) {
                    response = Utils.urlToWebResourceResponse(
                        this@MainActivity,
                        url,
                        this@MainActivity.folder,
                        pathMap
                    )
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    val request = Request.Builder().url(url).get().build()
                    // A failed fetch is not intercepted, so the web view's own load reports it.
                    return try {
                        this@MainActivity.httpClient!!.newCall(request).execute().use {
                            if (it.body() != null) {
                                // A header such as "text/html; charset=utf-8" gives "text/html",
                                // and a missing header falls back to "text/html". The encoding is
                                // always reported as UTF-8.
                                val type = it.header("Content-Type", "text/html")!!.split(";")[0].trim()
                                // The whole body is read into memory before `use` closes the
                                // response, so the stream returned to the view outlives the call.
                                WebResourceResponse(type, "UTF-8", it.body()!!.bytes().inputStream())
                            } else {
                                WebResourceResponse("text/html", "UTF-8", "".byteInputStream())
                            }
                        }
                    } catch (e: IOException) {
                        null
                    }
                } else {
                    // On KITKAT and older there is no HTTP client, so every non-local request gets
                    // an empty HTML page.
                    response = WebResourceResponse("text/html", "UTF-8", "".byteInputStream())
                }
                return response
            }

            override fun onLoadFinished(view: XWalkView?, url: String?) {
                // The NWJS plugin is injected after every finished load, the caching page
                // included.
                webview.evaluateJavascript(genPluginInjectString("NWJS"), null)
                // Only on index.html or main.html pages of types ending in "mv" (such as
                // "rpgmmv"): JoiMV is added only when local saves are on, and Cheat_Menu is always
                // added.
                if (url!!.endsWith("index.html") or url.endsWith("main.html")) {
                    if (type.endsWith("mv")) {
                        if (isLocalSave) {
                            webview.evaluateJavascript(genPluginInjectString("JoiMV"), null)
                        }
                        webview.evaluateJavascript(genPluginInjectString("Cheat_Menu"), null)
                    }
                }
                super.onLoadFinished(view, url)
            }
        })
    }

    private fun loadGame() {
        // This placeholder page stays up until the background scan has filled pathMap.
        webview.load("file:///android_asset/caching.html", "")
        val job = coroutineScope.async(Dispatchers.IO) {
            pathMap = Utils.rpgmFileCache(File(folder))
        }

        // The completion handler may run off the main thread, so loading the page is posted to the
        // UI thread.
        job.invokeOnCompletion {
            this@MainActivity.runOnUiThread {
                // rpgmmv games prefer www/index.html, then index.html. Other games try execFile as
                // an absolute path, then relative to the folder, then index.html, and finally
                // main.html without checking that it exists.
                if (type.contentEquals("rpgmmv")) {
                    if (File(folder + "/www/index.html").exists()) {
                        webview.load("file://" + folder + "/www/index.html", "")
                    } else {
                        webview.load("file://" + folder + "/index.html", "")
                    }
                } else {
                    if (File(execFile).exists()) {
                        webview.load("file://$execFile", "")
                    } else if (File("$folder${File.separator}$execFile").exists()) {
                        webview.load("file://$folder${File.separator}$execFile", "")
                    } else if (File("$folder/index.html").exists()) {
                        webview.load("file://$folder/index.html", "")
                    } else {
                        webview.load("file://$folder/main.html", "")
                    }
                }
            }
        }
    }

    /**
     * Crosswalk calls this only once its runtime is ready. The hooks are installed before loading
     * so the first page is already intercepted.
     */
    override fun onXWalkReady() {
        configWebview()
        loadGame()
    }

    override fun onDestroy() {
        parentJob.cancel()
        super.onDestroy()
    }

    /**
     * The empty body ignores the back button, so the activity closes only through the gamepad's
     * onClose.
     */
    override fun onBackPressed() {

    }

    // Builds a script that appends the given asset plugin to the page body
    private fun genPluginInjectString(pluginName: String): String {
        // Setting async to false makes injected scripts run in the order they were inserted, so
        // NWJS runs before JoiMV and Cheat_Menu.
        return "var url = 'file:///android_asset/$pluginName.js';" +
                "var script = document.createElement('script');" +
                "script.type = 'text/javascript';" +
                "script.src = url;" +
                "script.async = false;" +
                "script._url = url;" +
                "document.body.appendChild(script);"
    }
}
