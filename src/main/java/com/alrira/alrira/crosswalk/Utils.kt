/*
 * Maps WebView file URLs to WebResourceResponse objects, serving bytes from a game folder, from
 * bundled assets or as an empty body, and also offers small file helpers. rpgmFileCache builds a
 * map from normalized path to real path, and urlToWebResourceResponse uses it as a fallback when
 * the exact file is absent. The order of the checks in urlToWebResourceResponse matters: asset
 * overrides, then folder containment, then the exact file, then the map, then sibling substitutes,
 * then placeholder assets, then an empty response. deleteDir and writeIsToFile stand alone.
 */
package com.alrira.alrira.crosswalk

import android.content.Context
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URLDecoder
import java.util.Locale

object Utils {

    /**
     * Builds a loose lookup key: the path is lowercased, its own extension is dropped and a set of
     * punctuation is stripped, so "/Games/My_Game/img/Actor-1.PNG" becomes
     * "/games/mygame/img/actor1". Names that differ only in case, extension or those characters
     * share a key.
     */
    private fun normalizePath(file: File): String {
        return file.absolutePath
            .lowercase(Locale.ROOT)
            .removeSuffix("." + file.extension.lowercase(Locale.ROOT))
            .replace("\$", "")
            .replace("%", "")
            .replace("&", "")
            .replace("+", "")
            .replace("^", "")
            .replace("\"", "")
            .replace("'", "")
            .replace("#", "")
            .replace("-", "")
            .replace("!", "")
            .replace("=", "")
            .replace("{", "")
            .replace("}", "")
            .replace("[", "")
            .replace("]", "")
            .replace("(", "")
            .replace(")", "")
            .replace("?", "")
            .replace("_", "")
    }

    /**
     * Canonical paths resolve ".." and symlinks, so "game/../secret" counts as outside. Adding the
     * separator to the prefix keeps "/x/game2" from matching base "/x/game". Any exception, such
     * as an IOException while canonicalizing, yields false, which callers treat as outside.
     */
    private fun isInsideFolder(file: File, folder: String): Boolean {
        return try {
            val base = File(folder).canonicalFile.path
            val target = file.canonicalFile.path
            val prefix = if (base.endsWith(File.separator)) base else base + File.separator
            target == base || target.startsWith(prefix)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * walk() is top-down and includes the root and directories. When two entries normalize to the
     * same key, the one walked later overwrites the earlier. Any exception discards the partial
     * map and returns an empty one.
     */
    fun rpgmFileCache(file: File): Map<String, String> {
        val map = mutableMapOf<String, String>()
        try {
            for (f in file.walk()) {
                map[normalizePath(f)] = f.absolutePath
            }
        } catch (e: Exception) {
            return mutableMapOf()
        }
        return map
    }

    /**
     * Children are removed first because delete() fails on a non-empty directory. listFiles() is
     * null for a plain file, which ends the recursion. Failures are logged, never thrown, so the
     * caller cannot tell whether anything remains.
     */
    fun deleteDir(dir: File) {
        try {
            dir.listFiles()?.forEach {
                deleteDir(it)
            }
            if (!dir.delete())
                Log.d("Utils", "Failed to delete " + dir.absolutePath)
        } catch (e: Exception) {
            Log.d("Utils", Log.getStackTraceString(e))
        }
    }

    /**
     * The first chunk is read before the output is opened, so a stream that fails on its first
     * read creates no file. A failure mid-copy leaves whatever was already written. The input
     * stream is not closed here.
     */
    fun writeIsToFile(inputStream: InputStream, destination: File) {
        try {
            var bytesRead: Int
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            bytesRead = inputStream.read(buffer)
            FileOutputStream(destination).use { fileOutputStream ->
                while (bytesRead != -1) {
                    fileOutputStream.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
            }
        } catch (e: Exception) {
            Log.d("Utils", Log.getStackTraceString(e))
        }
    }

    /**
     * Extension matching is case-sensitive: "JS" skips the override and goes to MimeTypeMap, which
     * can return null.
     */
    private fun getMimeType(file: File): String? {
        return when (file.extension) {
            "js" -> "text/javascript"
            "woff" -> "application/font-woff"
            "woff2" -> "application/font-woff2"
            "ttf" -> "font/truetype"
            "eot" -> "application/vnd.ms-fontobject"
            "svg" -> "image/svg+xml"
            "ogg" -> "audio/vorbis"
            "opus" -> "audio/opus"
            "m4a" -> "audio/aac"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        }
    }

    fun urlToWebResourceResponse(
        context: Context,
        url: String,
        folder: String,
        pathMap: Map<String, String>
    ): WebResourceResponse {
        val decodedUrl = URLDecoder
            .decode(url, "UTF-8")
            .replace("file://", "")
            .replace("\\", "/")
            .replace("//", "/")
        val file = File(decodedUrl)
        val normalizedPath = normalizePath(file)

        // These overrides test the raw URL before the containment check, so a name like "JoiMV.js"
        // anywhere in the URL is served from the app assets regardless of folder.
        if (url.contains("JoiMV.js")) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                context.assets.open("JoiMV.js")
            )
        } else if (url.contains("NWJS.js")) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                context.assets.open("NWJS.js")
            )
        } else if (url.contains("Cheat_Menu.js")) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                context.assets.open("Cheat_Menu.js")
            )
        } else if (url.contains("Cheat_Menu.css")) {
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                context.assets.open("Cheat_Menu.css")
            )
        } else if (!isInsideFolder(file, folder)) {
            // Requests resolving outside the game folder get an empty body and never touch the
            // disk.
            Log.d("Utils", "Outside game folder : ${file.absolutePath}")
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                "".byteInputStream()
            )
        } else if (file.exists()) {
            // The game's own loading image is always swapped for the bundled one.
            if (file.absolutePath.lowercase(Locale.getDefault()).contains("system/loading.png")) {
                return WebResourceResponse(
                    getMimeType(file),
                    "UTF-8",
                    context.assets.open("Loading.png")
                )
            } else
                return WebResourceResponse(
                    getMimeType(file),
                    "UTF-8",
                    file.inputStream()
                )
        } else if (pathMap.containsKey(normalizedPath)) {
            // Case- and punctuation-insensitive fallback: a request for "Actor-1.png" is served
            // from "actor1.PNG" if the walk recorded it. The MIME type still comes from the
            // requested name.
            val cachedFile = File(pathMap.getValue(normalizedPath))
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                cachedFile.inputStream()
            )
        } else if (file.name == "index.html"
            && File(file.absolutePath.replace("index.html", "main.html")).exists()
        ) {
            // Substitutes such as main.html for a missing index.html use String.replace on the
            // whole absolute path, so every occurrence of the text is replaced, not just the file
            // name.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                File(file.absolutePath.replace("index.html", "main.html")).inputStream()
            )
        } else if (file.extension == "m4a"
            && File(file.absolutePath.replace("m4a", "ogg")).exists()
        ) {
            // The MIME type stays that of the requested name, so OGG bytes go out labeled
            // audio/aac.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                File(file.absolutePath.replace("m4a", "ogg")).inputStream()
            )
        } else if (file.extension == "bmp"
            && File(file.absolutePath.replace("bmp", "png")).exists()
        ) {
            // A bmp is checked here for a png sibling before the image placeholder branch below.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                File(file.absolutePath.replace("bmp", "png")).inputStream()
            )
        } else if (file.extension == "mp4"
            && File(file.absolutePath.replace("mp4", "webm")).exists()
        ) {
            // A missing mp4 is served from a webm sibling.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                File(file.absolutePath.replace("mp4", "webm")).inputStream()
            )
        } else if (file.extension == "txt"
            && File(file.absolutePath.replace("txt", "sl")).exists()
        ) {
            // A missing txt is served from an "sl" sibling.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                File(file.absolutePath.replace("txt", "sl")).inputStream()
            )
        } else if (url.contains("//")
            && File(file.absolutePath.replace("//", "/")).exists()
        ) {
            // decodedUrl already collapsed one round of "//" pairs. This catches a "//" left after
            // that, since the check reads the raw url.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                File(file.absolutePath.replace("//", "/")).inputStream()
            )
        } else if (file.extension == "png"
            || file.extension == "jpg"
            || file.extension == "bmp"
            || file.extension == "jpeg"
            || file.extension == "gif"
            || file.extension == "webp"
        ) {
            // A missing image is served from a bundled placeholder, so the load does not fail. A
            // bmp only gets here when it has no png sibling.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                context.assets.open("null.png")
            )
        } else if (file.extension == "ogg"
            || file.extension == "m4a"
            || file.extension == "mp3"
            || file.extension == "wav"
            || file.extension == "opus"
        ) {
            // A missing audio file, including an m4a with no ogg sibling, gets a bundled
            // placeholder sound.
            return WebResourceResponse(
                getMimeType(file),
                "UTF-8",
                context.assets.open("null.ogg")
            )
        } else if (file.extension == "rpgmvp") {
            // Search in the same folder
            file.parentFile!!.walk().forEach {
                // The first file with this extension is served whatever its name. The walk
                // includes the parent folder itself and its subfolders. parentFile!! throws if the
                // path has no parent.
                if (it.extension.endsWith("rpgmvp")) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(it)
                    )
                }
            }

            // Search all the game directory
            File(folder).walk().forEach {
                // This second pass covers the whole game folder. If neither pass finds a match,
                // control falls through to the empty response below.
                if (it.extension.endsWith("rpgmvp")) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(it)
                    )
                }
            }
        } else if (file.extension == "rpgmvo") {
            // Search in the same folder
            file.parentFile!!.walk().forEach {
                // The same two-pass search as above is repeated for the rpgmvo extension.
                if (it.extension.endsWith("rpgmvo")) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(it)
                    )
                }
            }

            // Search all the game directory
            File(folder).walk().forEach {
                if (it.extension.endsWith("rpgmvo")) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(it)
                    )
                }
            }
        } else if (file.extension == "rpgmvm") {
            // Search in the same folder
            file.parentFile!!.walk().forEach {
                // The same two-pass search is repeated for rpgmvm, and it likewise returns the
                // first match found.
                if (it.extension.endsWith("rpgmvm")) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(it)
                    )
                }
            }

            // Search all the game directory
            File(folder).walk().forEach {
                if (it.extension.endsWith("rpgmvm")) {
                    return WebResourceResponse(
                        getMimeType(file),
                        "UTF-8",
                        FileInputStream(it)
                    )
                }
            }
        }

        // This is reached when no branch returned, including an encrypted-file search that found
        // nothing.
        Log.d("Utils", "Missing file : ${file.absolutePath}")

        return WebResourceResponse(
            getMimeType(file),
            "UTF-8",
            "".byteInputStream()
        )
    }

    /**
     * This is a plain string prefix test, with no canonicalization and no trailing separator.
     */
    fun isInternalPath(path: String): Boolean {
        val root = Environment.getExternalStorageDirectory().absolutePath
        return path.startsWith(root)
    }
}
