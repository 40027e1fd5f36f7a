/*
 * Tests the input-method plug-in by typing keys and reading the context and commit messages that
 * reach Unity. Each test starts from the dictionary that Host.writeDictionary writes, so candidate
 * order follows that file's order.
 */
package com.belvebex.trime

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.lanvibex.player.host.Host
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class RimePluginTest {
    private val rime = RimePlugin()

    @Before
    fun startRime() {
        val dir = Files.createTempDirectory("rime").toFile()
        Host.writeDictionary(dir, "pinyin")
        rime.RimePluginStartUp(dir.path)
        rime.RimePluginSelectSchema("pinyin")
    }

    private fun type(vararg keys: Int) = keys.forEach { rime.RimePluginProcessKey(it) }
    private fun type(code: String) = code.forEach { rime.RimePluginProcessKey(it.code) }

    /**
     * Parses the newest context message, so it reflects the key typed last.
     */
    private fun context(): JSONObject = JSONObject(
        Host.unityMessages().last { it.startsWith("AllManagers.RimePlugin_OnContextUpdated: ") }
            .substringAfter(": ")
    )

    private fun texts(context: JSONObject): List<String> = context.getJSONObject("menu").getJSONArray("candidates")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("text") } }

    private fun commits() = Host.unityMessages().filter { it.startsWith("AllManagers.RimePlugin_OnCommitReceived") }

    @Test
    fun typedCodeShowsCandidatesAndDigitCommitsOne() {
        type("ni")
        val context = context()
        assertEquals("ni", context.getJSONObject("composition").getString("preedit"))
        // Five exact ni entries fill the first page in dictionary order. 腻 (also exact) and 你好
        // (code ni hao, so longer) wait on the second page.
        assertEquals(listOf("你", "尼", "泥", "拟", "逆"), texts(context))
        assertEquals("你", context.getString("commitTextPreview"))
        assertEquals("[\"1\",\"2\",\"3\",\"4\",\"5\"]", context.getJSONArray("selectLabels").toString())

        // The key 2 picks the second item on the page, 尼. The second GetCommit below finds nothing
        // left, because a commit is handed out once.
        type('2'.code)
        rime.RimePluginGetCommit()
        assertEquals(listOf("AllManagers.RimePlugin_OnCommitReceived: 尼"), commits())
        rime.RimePluginGetCommit()
        assertEquals(1, commits().size)
    }

    @Test
    fun editingPagingAsciiModeReturnAndClear() {
        type("nix")
        assertEquals(listOf("nix"), texts(context()))
        type(0xff08)
        assertEquals("ni", context().getJSONObject("composition").getString("preedit"))
        type(0xff1b)
        assertEquals("", context().getJSONObject("composition").getString("preedit"))
        assertEquals(emptyList<String>(), texts(context()))

        type("ni")
        // There are seven candidates. The first page-down moves to page 1, and the second stops
        // there because (1+1)*5 = 10 is not below 7.
        type(0xff56, 0xff56)
        val menu = context().getJSONObject("menu")
        assertEquals(listOf(1, true), listOf(menu.getInt("pageNo"), menu.getBoolean("isLastPage")))
        assertEquals(listOf("腻", "你好"), texts(context()))
        type(0xff55)
        assertEquals(listOf(0, false), context().getJSONObject("menu").let { listOf(it.getInt("pageNo"), it.getBoolean("isLastPage")) })

        // Return commits the raw code ni, and ascii mode commits a and a space as typed. The
        // cleared ni leaves the final space with nothing to pick, so the whole commit reads nia
        // followed by a space.
        type(0xff0d)
        rime.RimePluginSetOption("ascii_mode", true)
        type("a ")
        rime.RimePluginSetOption("ascii_mode", false)
        type("ni")
        rime.RimePluginClearRimeComposition()
        type(' '.code)
        rime.RimePluginGetCommit()
        assertEquals(listOf("AllManagers.RimePlugin_OnCommitReceived: nia "), commits())
    }
}
