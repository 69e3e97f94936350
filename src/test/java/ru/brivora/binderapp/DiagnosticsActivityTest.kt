/*
 * Exercises DiagnosticsActivity, opened from MainActivity's button by its caption, with both local
 * servers running unless a test stops them. run enters a store code, starts the check and waits
 * for the share block to appear, which marks the report as finished. The tests cover the location
 * permission request, report contents with servers up or down, store code checks, sharing and
 * going back, and SNTPClient on its own.
 */
package ru.brivora.binderapp

import android.Manifest
import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.brivora.utils.SNTPClient
import stubs.NtpServer
import stubs.ShopServer
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiagnosticsActivityTest {
    private lateinit var ui: Ui

    @Before
    fun open() {
        ShopServer.start()
        NtpServer.start()
        ui = Ui()
        // No view id has this name, so Ui falls back to matching the visible text.
        ui.click("Диагностика подключения")
    }

    @After
    fun stop() {
        ShopServer.stop()
        NtpServer.stop()
    }

    private fun run(showcase: String): String {
        ui.type("showcaseCodeEditDiagnostics", showcase)
        ui.click("start_diagnostics")
        ui.waitFor { ui.view("share_results_layout").visibility == View.VISIBLE }
        return ui.text("diagnostics_report")
    }

    @Test
    fun opensFromMainAndAsksForLocation() {
        assertTrue(ui.top is DiagnosticsActivity)
        val request = shadowOf(ui.top).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        ui.permission(true)
        assertEquals("Разрешение получено", ShadowToast.getTextOfLatestToast())
        // An empty result array is expected to count as a refusal, not as a grant.
        ui.top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf())
        assertEquals("В разрешении отказано", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reportsWifiServerSpeedAndTime() {
        // The report pattern accepts the network name with or without quotes, because Android may
        // wrap an SSID in them.
        ui.wifi("Shop-5G")
        val report = run("12")
        // Speed must be a positive whole number with no leading zero. The external IP must be the
        // loopback address the local server sees.
        assertTrue(report, Regex("Магазин: 12\nСеть: \"?Shop-5G\"?\n\nСервер доступен\nВнешний IP: 127.0.0.1\n" +
                "Средняя скорость: [1-9]\\d* Кбит/с\n\nNTP доступен\nВремя: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d").matches(report))
        assertEquals(View.VISIBLE, ui.view("start_diagnostics").visibility)
        assertEquals(View.GONE, ui.view("progressBar").visibility)
    }

    @Test
    fun reportsServerAndNtpDown() {
        ShopServer.stop()
        NtpServer.stop()
        val report = run("12")
        // With nothing listening, the speed falls back to zero and the NTP failure line closes the
        // report.
        assertTrue(report, report.contains("Сервер недоступен\n") && report.contains("Средняя скорость: 0 Кбит/с"))
        assertTrue(report, report.endsWith("NTP сервис недоступен"))
    }

    @Test
    fun storeCodeIsCheckedBeforeRun() {
        // Empty and five-character codes break the 1 to 4 length rule, and 012 breaks the
        // no-leading-zero rule. In each case the run must not start, so the progress bar stays
        // hidden.
        for ((code, error) in listOf("" to "Код магазина должен быть 1-4 символа длиной",
                "12345" to "Код магазина должен быть 1-4 символа длиной",
                "012" to "Код магазина не может начинаться с нуля")) {
            ui.type("showcaseCodeEditDiagnostics", code)
            ui.click("start_diagnostics")
            assertEquals(error, ui.edit("showcaseCodeEditDiagnostics").error)
            assertEquals(View.GONE, ui.view("progressBar").visibility)
        }
    }

    @Test
    fun sharesReportAndReturnsToMain() {
        val report = run("101")
        ui.click("Поделиться")
        val chooser = shadowOf(ui.top).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT, and its text must equal the report
        // exactly.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(report, send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
        // Ui.click sees the diagnostics activity finishing and drops it, which leaves MainActivity
        // on top.
        ui.click("Назад")
        assertTrue(ui.top is MainActivity)
    }

    @Test
    fun ntpClientReportsUnreachableServer() {
        NtpServer.stop()
        // Completed with null on success, so only an onError call leaves a non-null value. Five
        // seconds is well over the client's 800 ms timeout.
        val error = CompletableFuture<Exception>()
        SNTPClient.getDate(TimeZone.getTimeZone("Europe/Moscow"), object : SNTPClient.Listener {
            override fun onTimeReceived(rawDate: String) {
                error.complete(null)
            }

            override fun onError(ex: Exception) {
                error.complete(ex)
            }
        })
        assertTrue(error.get(5, TimeUnit.SECONDS) != null)
    }
}
