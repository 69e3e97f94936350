/*
 * Drives MainActivity through Ui against a fresh in-memory shop server for each test. fill types
 * the three codes, and press clicks a button and waits for the log to settle. The expected texts
 * cover field validation and the full create, bind and delete round trips.
 */
package ru.brivora.binderapp

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.ShopServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var ui: Ui

    @Before
    fun start() {
        ShopServer.start()
        ui = Ui()
    }

    @After
    fun stop() = ShopServer.stop()

    private fun fill(showcase: String, screen: String, skn: String) {
        ui.type("showcaseCodeEdit", showcase)
        ui.type("screenCodeEdit", screen)
        ui.type("sknEdit", skn)
    }

    private fun press(button: String, done: String): String {
        ui.click(button)
        // Every in-progress text ends with three dots, including the one shown between create and
        // bind, so this waits past both requests to the final message. waitFor gives up after 15
        // seconds.
        ui.waitFor { !ui.text("logText").endsWith("...") }
        assertTrue(ui.text("logText"), ui.text("logText").startsWith(done))
        return ui.text("logText")
    }

    @Test
    fun startsWithFieldsTitlesButtonsAndLog() {
        assertEquals("Код экрана", ui.part<TextView>("screenCodeEdit", R.id.barCodeTitle).text)
        assertEquals("Код товара (SKN)", ui.part<TextView>("sknEdit", R.id.barCodeTitle).text)
        assertFalse(ui.view("fabCreate").isEnabled)
        assertFalse(ui.view("deleteBind").isEnabled)
        assertEquals(View.VISIBLE, ui.view("logText").visibility)
    }

    @Test
    fun buttonsFollowFieldValidation() {
        // 12A456 breaks the digits rule, so the buttons stay off even with the other two fields
        // filled.
        fill("12", "SCR001", "12A456")
        assertEquals("Код товара состоит только из цифр", ui.edit("sknEdit").error)
        assertFalse(ui.view("fabCreate").isEnabled)
        ui.type("sknEdit", "100001")
        assertTrue(ui.view("fabCreate").isEnabled && ui.view("deleteBind").isEnabled)
        // A single space is blank to validate, which turns both buttons off again.
        ui.type("showcaseCodeEdit", " ")
        assertFalse(ui.view("fabCreate").isEnabled)
    }

    @Test
    fun codeFieldRulesInOrder() {
        val edit = ui.edit("sknEdit")
        edit.setText("")
        assertEquals("Минимальная длина = 6", edit.error)
        edit.setText("12345")
        assertEquals("Минимальная длина = 6", edit.error)
        // 12A is also shorter than six, yet the digits message is expected, so that rule comes
        // first for text with letters.
        edit.setText("12A")
        assertEquals("Код товара состоит только из цифр", edit.error)
        ui.type("screenCodeEdit", "ab12cd")
        assertEquals(null, ui.edit("screenCodeEdit").error)
        // The screen code is accepted in lower case, and barCode gives it upper-cased.
        assertEquals("AB12CD", (ui.top as MainActivity).screenCodeEdit!!.barCode)
    }

    @Test
    fun scanFillsFieldAndCancelLeavesIt() {
        ui.type("sknEdit", "100002")
        // A cancelled scan shows a toast and keeps the earlier text.
        assertEquals("com.google.zxing.client.android.SCAN", ui.scan("sknEdit", null).action)
        assertEquals("Отменено", ShadowToast.getTextOfLatestToast())
        assertEquals("100002", ui.edit("sknEdit").text.toString())

        // A scanned code goes through the same checks as typed text.
        ui.scan("sknEdit", "2000A")
        assertEquals("2000A", ui.edit("sknEdit").text.toString())
        assertEquals("Код товара состоит только из цифр", ui.edit("sknEdit").error)
    }

    @Test
    fun createBindsProductOnServer() {
        fill("12", "scr001", "100001")
        val log = press("fabCreate", "Товар привязан")
        assertTrue(log, log.contains("Молоко 3,2% 1 л (100001)") && log.contains("Магазин: 12"))
    }

    @Test
    fun createShowsRefusalsAndUnreachableServer() {
        // 999999 is expected to be missing from the server's products, and 77 from its stores.
        // With the server stopped, the api returns null, which the log shows as the unavailable
        // message.
        fill("12", "SCR001", "999999")
        press("fabCreate", "Ошибка: Товар 999999 не найден")
        ui.type("showcaseCodeEdit", "77")
        press("fabCreate", "Ошибка: Магазин 77 не найден")
        ShopServer.stop()
        press("fabCreate", "Ошибка: Сервер недоступен")
    }

    @Test
    fun deleteUnbindsAndRefusesMissingBinding() {
        fill("12", "SCR001", "100001")
        press("fabCreate", "Товар привязан")
        press("deleteBind", "Привязка удалена: экран SCR001, товар 100001")
        // The first delete removed the binding, so the same delete is refused the second time.
        press("deleteBind", "Ошибка удаления: Привязка не найдена")
    }

    @Test
    fun titleSurvivesRecreate() {
        (ui.top as MainActivity).sknEdit!!.title = "Артикул"
        // A title set at runtime must survive the rebuild, both in the property and in the visible
        // title view.
        ui.recreate()
        assertEquals("Артикул", (ui.top as MainActivity).sknEdit!!.title)
        assertEquals("Артикул", ui.part<TextView>("sknEdit", R.id.barCodeTitle).text)
    }
}
