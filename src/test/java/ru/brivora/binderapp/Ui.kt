package ru.brivora.binderapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Drives the app from its start as a user would: the activity on top, its views by id name or by
 * text; a code field's name stands for its text box. Used by the tests and by AppStart.
 */
class Ui {
    private val activities = ArrayList<ActivityController<out Activity>>()

    val top: Activity
        get() = activities.last().get()

    init {
        activities.add(Robolectric.buildActivity(MainActivity_::class.java).setup())
    }

    fun view(name: String): View {
        val id = top.resources.getIdentifier(name, "id", top.packageName)
        return (if (id != 0) top.findViewById(id) else find(top.window.decorView) { (it as? TextView)?.text?.toString() == name })
            ?: throw IllegalArgumentException("Нет элемента $name")
    }

    /** A view inside the named one, such as a code field's title or scan button. */
    fun <T : View> part(name: String, id: Int): T = view(name).findViewById<T>(id)!!

    fun edit(name: String): EditText = view(name) as? EditText ?: part(name, R.id.barCodeEdit)

    fun text(name: String) = (view(name) as TextView).text.toString()

    fun type(name: String, text: String) = edit(name).setText(text)

    /** Clicks, then opens the app's own activity that the click started, or drops the top one it finished. */
    fun click(name: String) {
        view(name).performClick()
        idle()
        val next = shadowOf(top).peekNextStartedActivity()
        if (next?.component?.className?.startsWith(top.packageName) == true) {
            shadowOf(top).nextStartedActivity
            activities.last().pause()
            activities.add(Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup())
        } else if (top.isFinishing && activities.size > 1) {
            activities.removeAt(activities.size - 1).pause().stop().destroy()
            activities.last().resume()
        }
    }

    /** Presses the field's scan button; the scanner app answers with the code, or cancels without one. Gives the scan request. */
    fun scan(name: String, code: String?): Intent {
        part<View>(name, R.id.scanButton).performClick()
        val scan = shadowOf(top).nextStartedActivityForResult.intent
        shadowOf(top).nextStartedActivity
        shadowOf(top).receiveResult(scan, if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
                code?.let { Intent().putExtra("SCAN_RESULT", it) })
        return scan
    }

    /** Joins the Wi-Fi network as the device would report it. */
    fun wifi(ssid: String) {
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setSSID(ssid)
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(top.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
    }

    /** Answers the activity's last permission request as the user would: allowed or refused. */
    fun permission(grant: Boolean) {
        val request = shadowOf(top).lastRequestedPermission
        if (grant) shadowOf(top.application).grantPermissions(*request.requestedPermissions)
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    }

    fun recreate() {
        activities.last().recreate()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets background work and what it posts to the main thread run until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Не дождались")
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
