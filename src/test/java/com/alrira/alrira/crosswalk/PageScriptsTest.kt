/*
 * Each test gets a fresh game folder and a started MV game from the field initializers, then one
 * Rhino context in interpreted mode on the test's thread, closed after the test. Page scripts are
 * taken from the resource client and run in one shared scope where window is the global object.
 * The tests read results back as strings, or from the id folder that the API writes.
 */
package com.alrira.alrira.crosswalk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/**
 * The bundled page scripts, as the resource client serves them, run in Rhino against the NWJSApi
 * object that MainActivity hands to its web view.
 */
@RunWith(RobolectricTestRunner::class)
class PageScriptsTest {
    /**
     * JUnit builds a new instance per test, so each test starts from a game folder holding only
     * www/index.html.
     */
    private val folder = Files.createTempDirectory("game").toFile()
        .apply { File(this, "www").mkdirs(); File(this, "www/index.html").writeText("<html></html>") }
    /**
     * The activity starts while the test class is constructed, before any test body writes files.
     */
    private val activity = startGame(launchIntent(folder, "rpgmmv"))
    private val idFolder = activity.idFolder()
    /**
     * Optimization level -1 makes Rhino interpret without compiling classes, and turning off
     * primitive wrapping returns Java strings as JavaScript strings, so joins and comparisons see
     * plain values. Context.enter binds the context to this thread, matched by Context.exit in
     * exit().
     */
    private val js = Context.enter().apply { optimizationLevel = -1; wrapFactory.isJavaPrimitiveWrap = false }
    private val scope = js.initStandardObjects().also {
        // Making window the global object means scripts that set window.x define a global x;
        // javaToJS lets scripts call the CWAPI methods by name.
        ScriptableObject.putProperty(it, "window", it)
        ScriptableObject.putProperty(it, "NWJSApi",
            Context.javaToJS(activity.api(), it))
    }

    /** MV's party global, spelled out inside the scripts below by Kotlin's string templates. */
    private val gameParty = "\$gameParty"

    /**
     * Converts any result to a string, so numbers, booleans and arrays compare as text.
     */
    private fun run(script: String): String = Context.toString(js.evaluateString(scope, script, "page", 1, null))

    /**
     * Loads the script as served, so what runs is what the page would get.
     */
    private fun load(name: String) = run(String(served(activity, "file:///android_asset/$name")))

    @After
    fun exit() = Context.exit()

    @Test
    fun nwjsGivesRequireFsOverNwjsApi() {
        File(folder, "www/data").mkdirs()
        File(folder, "www/data/System.json").writeText("{}")
        load("NWJS.js")
        // The fields are: the save exists, its content read back, the folder listing, a relative
        // read from the game folder, and exists again after unlinking.
        assertEquals("true|data|file1.rpgsave|{}|false", run("""
            var fs = require('fs'), path = require('path');
            var dir = path.join(NWJSApi.execDir(), 'www', 'save/');
            fs.mkdirSync(dir);
            fs.writeFileSync(dir + 'file1.rpgsave', 'data');
            var seen = [fs.existsSync(dir + 'file1.rpgsave'), fs.readFileSync(dir + 'file1.rpgsave'),
                fs.readdirSync(dir).join(), fs.readFileSync('www/data/System.json')];
            fs.unlinkSync(dir + 'file1.rpgsave');
            seen.concat(fs.existsSync(dir + 'file1.rpgsave')).join('|');
        """))
        // Only save appears under the id folder's www, showing that the writes went there and not
        // into the game folder.
        assertEquals(listOf("save"), File(idFolder, "www").list()!!.toList())
    }

    @Test
    fun nwjsPathJoinsAndSplitsLikeNode() {
        load("NWJS.js")
        // Nine results joined by |; '../..' after 'a' normalizes to '..', and as in Node the
        // extname of '.rpgsave' is empty and the dirname of a bare name is '.'.
        assertEquals("/g/www/save/|b/c|..|/a/b|c|c.png|.png||.", run("""
            var path = require('path');
            [path.join('/g', 'www/', 'save/'), path.join('a/', '../b', './c'), path.join('a', '../..'),
             path.dirname('/a/b/c.png'), path.basename('/a/b/c.png', '.png'), path.basename('a/c.png/'),
             path.extname('a/c.png'), path.extname('.rpgsave'), path.dirname('c.png')].join('|');
        """))
        // Unknown modules throw with Node's message.
        assertEquals("Cannot find module 'os'", run("try { require('os'); } catch (e) { e.message; }"))
    }

    @Test
    fun joiMvKeepsTheSavesInTheSaveFolder() {
        // Stubs for the MV globals that JoiMV.js uses, defined first; isLocalMode starts as false,
        // so a later true shows JoiMV replaced it.
        run("""
            var LZString = {
                compressToBase64: function (s) { return 'lz:' + s; },
                decompressFromBase64: function (s) { return s.substring(3); }
            };
            var StorageManager = { isLocalMode: function () { return false; } };
        """)
        load("JoiMV.js")
        // Save ids 1, 0 and -1 become file1, global and config.
        run("StorageManager.saveToLocalFile(1, '{\"gold\":5}'); StorageManager.saveToLocalFile(0, 'g');" +
            "StorageManager.saveToLocalFile(-1, 'c')")
        val saves = File(idFolder, "save")
        assertEquals(listOf("config.rpgsave", "file1.rpgsave", "global.rpgsave"), saves.list()!!.sorted())
        // Stored through the stub compressor, hence the lz: prefix, which loading strips again.
        assertEquals("lz:{\"gold\":5}", File(saves, "file1.rpgsave").readText())
        assertEquals("true|true|{\"gold\":5}", run(
            "[StorageManager.isLocalMode(), StorageManager.localFileExists(1), StorageManager.loadFromLocalFile(1)].join('|')"))
        run("StorageManager.removeLocalFile(1)")
        // A removed save reports false and loads as null.
        assertEquals("false|null", run(
            "StorageManager.localFileExists(1) + '|' + StorageManager.loadFromLocalFile(1)"))
    }

    @Test
    fun cheatMenuOpensOnKeyOneAndActsOnTheParty() {
        // A minimal DOM: elements keep their children and one listener per event type, press sends
        // a keydown, panel finds the cheat menu in the body, and click fires a button by its text.
        run("""
            function Element(tag) { this.tagName = tag; this.children = []; this.listeners = {}; }
            Element.prototype.appendChild = function (child) { this.children.push(child); return child; };
            Element.prototype.removeChild = function (child) { this.children.splice(this.children.indexOf(child), 1); };
            Element.prototype.addEventListener = function (type, listener) { this.listeners[type] = listener; };
            var document = new Element('#document');
            document.head = new Element('head');
            document.body = new Element('body');
            document.createElement = function (tag) { return new Element(tag); };
            function press(keyCode) { document.listeners.keydown({ keyCode: keyCode }); }
            function panel() { return document.body.children.filter(function (e) { return e.id === 'cheat_menu'; }); }
            function click(text) {
                panel()[0].children.filter(function (b) { return b.textContent === text; })[0].listeners.click();
            }
            function Actor(hp) { this.hp = hp; this.level = 1; }
            Actor.prototype.recoverAll = function () { this.hp = 100; };
            Actor.prototype.changeLevel = function (level) { this.level = level; };
            var $gameParty = { gold: 0, actors: [new Actor(3), new Actor(40)],
                gainGold: function (n) { this.gold += n; }, members: function () { return this.actors; } };
        """)
        load("Cheat_Menu.js")
        // Key code 50 leaves the menu closed; 49 opens it, and a second 49 closes it.
        assertEquals("0", run("press(50); panel().length"))
        assertEquals("1000|100,100|2,2", run("""
            press(49);
            click('+1000 Gold'); click('Heal party'); click('Level up party');
            [$gameParty.gold, $gameParty.actors.map(function (a) { return a.hp; }),
             $gameParty.actors.map(function (a) { return a.level; })].join('|');
        """))
        assertEquals("0", run("press(49); panel().length"))
        // The menu adds a stylesheet link to head, whose href is served as the bundled
        // Cheat_Menu.css.
        val style = run("document.head.children[0].href")
        assertEquals(activity.asset("Cheat_Menu.css"), String(served(activity, style)))
    }
}
