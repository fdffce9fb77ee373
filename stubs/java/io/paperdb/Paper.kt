// Stand-in for Paper (io.paperdb), which no registry serves: a small key-value store that keeps
// each value, Java-serialized, in a file of its own under the app's files folder, so that it
// outlives the activity.
package io.paperdb

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

object Paper {
    private lateinit var folder: File

    fun init(context: Context) {
        folder = File(context.filesDir, "io.paperdb")
    }

    fun book(): Book = Book(folder)

    class Book(private val folder: File) {
        private fun file(key: String) = File(folder, key + ".pt")

        fun contains(key: String): Boolean = file(key).isFile

        // A missing key throws here, since its file cannot be opened, unlike Paper, whose read
        // gives null.
        @Suppress("UNCHECKED_CAST")
        fun <T> read(key: String): T =
            ObjectInputStream(file(key).inputStream()).use { it.readObject() as T }

        fun <T : Serializable> write(key: String, value: T): Book {
            folder.mkdirs()
            ObjectOutputStream(file(key).outputStream()).use { it.writeObject(value) }
            return this
        }
    }
}
