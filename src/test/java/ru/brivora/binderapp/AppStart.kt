/*
 * Reads the steps from a system property and hands each one to Ui or to the local servers. After
 * every step it prints each visible text view of the top activity with its id, error and enabled
 * state, then any toast and any started activity. A step splits into at most three words, so typed
 * text keeps its spaces. click and wifi take everything after the first word, so names with spaces
 * work.
 */
package ru.brivora.binderapp

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.NtpServer
import stubs.ShopServer

/**
 * The app's start in its host: brings up the stand-ins, launches MainActivity_ and plays the user's
 * steps from -Dsteps ("type sknEdit 100001; click fabCreate; wait"), printing the screen after each.
 * Not one of the tests: run it with `mvn test -Dtest=AppStart -Dsteps=...`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        ShopServer.start()
        NtpServer.start()
        val ui = Ui()
        show(ui, "старт")
        // Without the property, only the start screen is printed. Empty pieces from stray or
        // trailing semicolons are skipped.
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = step.split(" ", limit = 3)
            val rest = step.substringAfter(" ", "")
            when (words[0]) {
                "type" -> ui.type(words[1], words.getOrElse(2) { "" })
                "click" -> ui.click(rest)
                "scan" -> ui.scan(words[1], words.getOrNull(2))
                "grant", "deny" -> ui.permission(words[0] == "grant")
                "wifi" -> ui.wifi(rest)
                "wait" -> {
                    // wait 500 waits half a second and a bare wait two seconds. Anything over 15
                    // seconds makes waitFor throw first.
                    val end = System.currentTimeMillis() + (words.getOrNull(1)?.toLong() ?: 2000)
                    ui.waitFor { System.currentTimeMillis() > end }
                }
                "recreate" -> ui.recreate()
                "stop-server" -> ShopServer.stop()
                "stop-ntp" -> NtpServer.stop()
                else -> throw IllegalArgumentException("Неизвестный шаг: $step")
            }
            // Runs work posted to the main thread, so the step's UI updates appear in the
            // printout.
            ui.idle()
            show(ui, step)
        }
        ShopServer.stop()
        NtpServer.stop()
    }

    private fun show(ui: Ui, step: String) {
        println("\n> $step\n=== ${ui.top.title} (${ui.top.javaClass.simpleName})")
        print(ui.top.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("Тост: $it") }
        // peek leaves the intent queued. For a chooser, the wrapped intent is printed too.
        shadowOf(ui.top).peekNextStartedActivity()?.let { println("Запущено: $it ${it.extras?.get(Intent.EXTRA_INTENT) ?: ""}") }
        // Reset so each toast is printed once, after the step that showed it.
        ShadowToast.reset()
    }

    private fun print(view: View) {
        // A hidden view's whole subtree is skipped, including its visible children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            // Views without an id print as a dash.
            val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else "-"
            println("[$id] ${view.text}" + (view.error?.let { " (ошибка: $it)" } ?: "") + if (view.isEnabled) "" else " (выключено)")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
