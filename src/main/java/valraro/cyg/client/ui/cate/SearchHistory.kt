/*
 * Stores search words in the private "history" SharedPreferences file and shows them as clickable
 * items. initHistory builds get, add and clear closures over the preferences and its encoders, and
 * wraps them in a HistoryHandle that addWord, clear and build use. build reads the list when
 * called, so words added later appear only on the next build.
 */
package valraro.cyg.client.ui.cate

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.view.FlexBuilder

class SearchHistory(private val context: Context) {

    internal class HistoryHandle(val getHistory: () -> ArrayList<String>,
                                 val addHistory: (String) -> Unit,
                                 val clearHistory: () -> Unit)

    private val historyHandle = initHistory()

    fun addWord(word: String) {
        historyHandle.addHistory(word)
    }

    fun clear() {
        historyHandle.clearHistory()
    }

    fun build(box: FrameLayout, click: (String) -> Unit) {
        val list = historyHandle.getHistory()

        FlexBuilder().build(box, R.layout.search_history_item, list.size) { view, i ->
            val text = view.findViewById<TextView>(R.id.text)
            val content = list[i]

            text.text = content
            text.setOnClickListener {
                click(content)
            }
        }

    }

    /**
     * History is one bracketed, comma-joined string under key "data", e.g. list [x, y] is stored
     * as "[x,y]"; a word's own "%" and "," are kept as "%25" and "%2C".
     */
    private fun initHistory(): HistoryHandle {

        // func
        val string2List: (String) -> List<String> = {
            if (it.length > 2) {
                // Strips the brackets and splits on ",". Decoding "%2C" before "%25" keeps a word
                // "%2C", stored as "%252C", from turning into ",".
                it.substring(1, it.length - 1).split(",").map { it.replace("%2C", ",").replace("%25", "%") }
            } else {
                arrayListOf()
            }
        }
        // Each encoded word gets a trailing comma and the last comma is dropped, so [a, b] becomes
        // "[a,b]" and an empty list becomes "[]".
        val list2String: (ArrayList<String>) -> String = {
            var ret = "["
            if (!it.isEmpty()) {
                for (item in it) {
                    ret += item.replace("%", "%25").replace(",", "%2C") + ","
                }
            }
            if (ret.length != 1)
                ret = ret.substring(0, ret.length - 1)

            ret += "]"

            ret
        }
        // One Editor serves both add and clear, and apply saves in the background.
        val sp = context.getSharedPreferences("history", Context.MODE_PRIVATE)
        val spe = sp.edit()

        // handle
        val getHistory: () -> ArrayList<String> = {
            val d = sp.getString("data", "") ?: ""
            val list = string2List(d)
            val list2 = arrayListOf<String>()

            list.forEach { list2.add(it) }
            list2
        }
        // Rewrites the whole string after appending, so duplicates stay and entries run from
        // oldest to newest.
        val addHistory: (String) -> Unit = {
            val list = getHistory()
            list.add(it)
            spe.putString("data", list2String(list)).apply()
        }
        val clearHistory: () -> Unit = {
            spe.putString("data", "").apply()
        }


        return HistoryHandle(getHistory, addHistory, clearHistory)
    }
}
