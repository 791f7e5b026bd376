/*
 * Keeps a newest-first log of call attempts as one JSON array string in private SharedPreferences.
 * add rewrites the whole array on each call, and @Synchronized keeps concurrent add calls from
 * dropping each other's entries. read returns the raw JSON text, which becomes "[]" again after
 * clear.
 */
package cz.ixvevan.antigravity_smart

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Deník pokusů o hovor, uložený jako JSON pole v SharedPreferences.
 * Číslo se ukládá jen jako poslední tři číslice.
 */
object CallJournal {
    private const val PREFS = "antigravity_calljournal"

    @Synchronized
    fun add(c: Context, source: String, query: String, name: String?, number: String?, ok: Boolean, note: String) {
        val p = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val arr = JSONArray(p.getString("log", "[]"))
        val e = JSONObject()
            .put("t", SimpleDateFormat("d. M. HH:mm:ss", Locale("cs")).format(Date()))
            .put("src", source)
            .put("q", query.take(60))
            .put("name", name ?: "")
            .put("num", if (number != null) {
                // Non-digits are dropped first, so "12-345" is stored as "***345"; two digits give
                // "***12", and no digits give "***".
                val digits = number.filter { it.isDigit() }
                "***" + digits.takeLast(3)
            } else "")
            .put("ok", ok)
            .put("note", note.take(100))
        // nejnovější nahoře, deník drží nejvýše 60 položek
        val newArr = JSONArray()
        newArr.put(e)
        // The new entry plus at most 59 older ones keeps the log at 60 entries, and the oldest
        // ones fall off.
        for (i in 0 until Math.min(arr.length(), 59)) newArr.put(arr.get(i))
        p.edit().putString("log", newArr.toString()).apply()
    }

    fun read(c: Context): String = c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString("log", "[]") ?: "[]"

    fun clear(c: Context) {
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("log").apply()
    }
}
