/*
 * Gives JavaScript in a Crosswalk web view a Node-style synchronous file API over a game folder
 * and a private folder named after the game id, plus a small store of saves under a "save"
 * subfolder. Each path method first strips an absolute game-folder prefix, then resolves the rest
 * through resolveInside so it cannot leave its base folder. Writes go to the game folder when it
 * counts as internal, otherwise to the private folder; existsSync and readFileSync try the game
 * folder first and fall back to the private one. The file methods need fields that only the
 * secondary constructor sets.
 */
package com.alrira.alrira.crosswalk

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import org.xwalk.core.JavascriptInterface

class CWAPI(private var context: Context) {
    constructor(context: Context, gameFolder: File, id: String, isWebGL: Boolean) : this(context) {
        this.id = id
        this.gameDir = gameFolder
        this.saveDir = File(gameFolder.absolutePath + File.separator + "save")
        // This flag picks the write base for every mutating method: gameDir when true,
        // internalGameDir when false.
        isInternal = Utils.isInternalPath(gameDir!!.absolutePath)

        // The app-specific external files folder gets a subfolder named by id, used when the game
        // folder is not written in place.
        internalGameDir = File(context.getExternalFilesDir(null)!!.absolutePath + File.separator + id)

        this.isWebGL = isWebGL
    }

    private var isInternal = true
    private var gameDir: File? = null
    private var saveDir: File? = null
    private var internalGameDir: File? = null
    private var isWebGL: Boolean = true

    private var id: String? = null

    /**
     * Both paths are canonicalized, which resolves "..", "." and symlinks, and the result must
     * equal the base or lie under it; for base /g, "../x" becomes /x and throws. The separator is
     * appended so a sibling like /g2 does not pass as a child of /g. The returned File keeps its
     * uncanonicalized form.
     */
    private fun resolveInside(base: File, relative: String): File {
        val file = File(base.absolutePath + File.separator + relative)
        val basePath = base.canonicalFile.path
        val filePath = file.canonicalFile.path
        if (filePath != basePath && !filePath.startsWith(basePath + File.separator)) {
            throw IOException("Path is outside of its base folder: $relative")
        }
        return file
    }

    @JavascriptInterface
    fun existsSync(path: String): Boolean {
        // Absolute paths inside the game folder are made relative to it
        var pathCopy = path

        // For gameDir /sdcard/g, "/sdcard/g/www/a.json" becomes "/www/a.json"; the joined
        // "/sdcard/g//www/a.json" is still accepted, since canonicalization collapses the doubled
        // separator. replace removes every occurrence, not only a leading one.
        if (pathCopy.contains(gameDir!!.absolutePath)) {
            pathCopy = pathCopy.replace(gameDir!!.absolutePath, "")
        }

        try {
            // The game folder is checked first, and the private folder only when the file is
            // absent there.
            val gamePath = resolveInside(gameDir!!, pathCopy)
            if (gamePath.exists()) {
                return true
            } else {

                val internalPath =
                    resolveInside(internalGameDir!!, pathCopy)
                return internalPath.exists()
            }

        } catch (e: Exception) {
            // A path that escapes its base lands here too, so the caller just sees false.
            Log.d("NWJSApi", Log.getStackTraceString(e))
        }
        return false
    }

    @JavascriptInterface
    fun mkdirSync(path: String) {
        // Absolute paths inside the game folder are made relative to it
        var pathCopy = path

        if (pathCopy.contains(gameDir!!.absolutePath)) {
            pathCopy = pathCopy.replace(gameDir!!.absolutePath, "")
        }

        try {
            val p: File
            // Folders are created only in the write base, never in both.
            if (isInternal) {
                p = resolveInside(gameDir!!, pathCopy)
            } else {
                p = resolveInside(internalGameDir!!, pathCopy)
            }
            if (!p.exists()) {
                p.mkdirs()
            }
        } catch (e: Exception) {
            Log.d("NWJSApi", Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun writeFileSync(path: String, data: String) {
        // Absolute paths inside the game folder are made relative to it
        var pathCopy = path

        if (pathCopy.contains(gameDir!!.absolutePath)) {
            pathCopy = pathCopy.replace(gameDir!!.absolutePath, "")
        }

        try {
            val p: File
            if(isInternal) {
                p = resolveInside(gameDir!!, pathCopy)
            } else {
                p = resolveInside(internalGameDir!!, pathCopy)
            }
            // Missing parent folders are created first so writing a new nested path does not fail.
            if (p.parentFile!!.exists() == false and (p.parentFile != null)) {
                p.parentFile!!.mkdirs()
            }
            p.writeText(data)
        } catch (e: IOException) {
            Log.d("NWJSApi", Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun unlinkSync(path: String) {
        // Absolute paths inside the game folder are made relative to it
        var pathCopy = path

        if (pathCopy.contains(gameDir!!.absolutePath)) {
            pathCopy = pathCopy.replace(gameDir!!.absolutePath, "")
        }
        try {
            val p: File
            if(isInternal) {
                p = resolveInside(gameDir!!, pathCopy)
            } else {
                p = resolveInside(internalGameDir!!, pathCopy)
            }
            // The result of delete is ignored, so a failed delete is silent.
            if (p.exists()) p.delete()
        } catch (e: IOException) {
            Log.d("NWJSApi", Log.getStackTraceString(e))
        }
    }

    @JavascriptInterface
    fun readFileSync(path: String): String {
        // Absolute paths inside the game folder are made relative to it
        var pathCopy = path

        if (pathCopy.contains(gameDir!!.absolutePath)) {
            pathCopy = pathCopy.replace(gameDir!!.absolutePath, "")
        }

        try {
            var p = resolveInside(gameDir!!, pathCopy)
            if (!p.exists()) {
                p = resolveInside(internalGameDir!!, pathCopy)
            }
            // readText decodes as UTF-8.
            return p.readText()
        } catch (e: IOException) {
        }
        // A missing file, an escaping path and an empty file all return an empty string.
        return ""
    }

    @JavascriptInterface
    fun readdirSync(path: String): Array<String> {
        // Absolute paths inside the game folder are made relative to it
        var pathCopy = path

        if (pathCopy.contains(gameDir!!.absolutePath)) {
            pathCopy = pathCopy.replace(gameDir!!.absolutePath, "")
        }

        val p : File
        var gamePath : File? = null
        try {
            if(isInternal) {
                p = resolveInside(gameDir!!, pathCopy)
            } else {
                p = resolveInside(internalGameDir!!, pathCopy)
                // gamePath is set only when writes go to the private folder, so the listing below
                // merges both locations.
                gamePath = resolveInside(gameDir!!, pathCopy)
            }
        } catch (e: IOException) {
            Log.d("NWJSApi", Log.getStackTraceString(e))
            return arrayOf()
        }

        val result = ArrayList<String>()

        // The names of the folder's own entries. A game that is not written in place also lists
        // its game folder's, as existsSync and readFileSync find both.
        p.list()?.forEach {
            result.add(it)
        }
        gamePath?.list()?.forEach {
            // Names present in both folders appear once, with the write base's entries first.
            if (it !in result) result.add(it)
        }

        return result.toTypedArray()
    }

    @JavascriptInterface
    fun saveFile(name: String, data: String) {
        try {
            // Saves live in "save" under the same base that the path writers use.
            val p = if(isInternal) gameDir else internalGameDir
            if (!File(p!!.absolutePath + File.separator + "save").exists()) {
                File(p.absolutePath + File.separator + "save").mkdirs()
            }
            val directory = File(p.absolutePath + File.separator + "save")
            // The name is resolved inside the save folder, so a name such as "../x" throws instead
            // of writing elsewhere.
            resolveInside(directory, name).writeText(data)
        } catch (e: IOException) {
            Log.d("NWJSApi", Log.getStackTraceString(e))
        }

    }

    @JavascriptInterface
    fun getFile(name: String): String {
        try {
            val p = if(isInternal) gameDir else internalGameDir

            val directory = File(p!!.absolutePath + File.separator + "save")
            val file = resolveInside(directory, name)
            if (file.exists() == false) return ""
            return file.readText()
        } catch (e: IOException) {
            Log.d("NWJSApi", Log.getStackTraceString(e))
        }

        return ""
    }

    @JavascriptInterface
    fun isFileExists(name: String): Boolean {
        // Unlike existsSync, there is no fallback to the game folder; only the write base is
        // checked.
        val p = if(isInternal) gameDir else internalGameDir

        val directory = File(p!!.absolutePath + File.separator + "save")
        val file = try {
            resolveInside(directory, name)
        } catch (e: IOException) {
            Log.d("NWJSApi", Log.getStackTraceString(e))
            // An escaping name counts as not existing.
            return false
        }
        return file.exists()
    }

    @JavascriptInterface
    fun removeFile(name: String) {
        val p = if(isInternal) gameDir else internalGameDir

        val directory = File(p!!.absolutePath + File.separator + "save")
        val file = try {
            resolveInside(directory, name)
        } catch (e: IOException) {
            Log.d("NWJSApi", Log.getStackTraceString(e))
            return
        }
        if (file.exists() == false) return
        file.delete()
    }

    @JavascriptInterface
    fun execDir(): String {
        // This is the prefix the path methods strip, so scripts can pass paths built from it.
        return gameDir!!.absolutePath
    }

    @JavascriptInterface
    fun isWebGL(): Boolean {
        return this.isWebGL
    }
}
