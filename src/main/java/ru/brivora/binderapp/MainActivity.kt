/*
 * Lets a user register a shop screen and bind a product to it, or remove that binding, from a
 * store code, a screen code and a product code. Field changes rerun validate, which turns both
 * action buttons on only when all three fields pass. Create runs two background requests in a
 * chain: createScreen, then bindScreen from its success callback. Delete makes one request. Every
 * reply reaches the log through @UiThread callbacks. The rest error handler must be set on api
 * first, so that a failed request yields null rather than an exception.
 */
package ru.brivora.binderapp

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import kotlinx.android.synthetic.main.activity_main.*

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.FragmentById
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import org.androidannotations.rest.spring.annotations.RestService

import ru.brivora.domain.ContentDeleteRequest
import ru.brivora.domain.ProductBindingData
import ru.brivora.domain.ScreenBindingData
import ru.brivora.domain.ScreenBindingRequest
import ru.brivora.domain.ScreenCreateRequest
import ru.brivora.rest.RetailRotorRestApi
import ru.brivora.rest.RetailRotorRestApiErrorHandler

@EActivity(R.layout.activity_main)
open class MainActivity : AppCompatActivity() {

    @ViewById
    var logText: TextView? = null

    /**
     * Both code fields are BarCodeEdit fragments. Requests read their values through barCode, and
     * validate reads isValid.
     */
    @FragmentById
    var screenCodeEdit: BarCodeEdit? = null

    @FragmentById
    var sknEdit: BarCodeEdit? = null

    @Bean
    lateinit var clientResponseErrorHandler: RetailRotorRestApiErrorHandler

    @RestService
    lateinit var api: RetailRotorRestApi

    /**
     * Read anew on every use, so requests and validate always see the current store code text.
     */
    private val showcase: String
        get() = showcaseCodeEdit.text.toString()

    @AfterViews
    fun afterViews() {
        // Only the product field gets the digits rule. For input such as 12A, the tests expect
        // this message rather than the length one.
        sknEdit!!.setValidation(Regex("\\d+"), "Код товара состоит только из цифр")
        screenCodeEdit!!.clear()
        sknEdit!!.clear()
        // Each edit of the store code reruns validate, so clearing it to blank disables both
        // buttons at once.
        showcaseCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validate()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    @AfterViews
    fun initApiService() {
        // With the handler set, a failed request makes the api call return null instead of
        // throwing, and reply turns that null into ResourceUnavailable.
        api.setRestErrorHandler(clientResponseErrorHandler)
    }

    /**
     * Re-checked after any field changes: the actions need a store code and two valid codes.
     */
    fun validate() {
        // Blank means empty or whitespace only, so a store code of a single space keeps the
        // buttons off. A null field also counts as invalid.
        val ready = showcase.isNotBlank() && screenCodeEdit?.isValid == true && sknEdit?.isValid == true
        fabCreate.isEnabled = ready
        deleteBind.isEnabled = ready
    }

    fun openDiagnostics(view: View) {
        startActivity(Intent(this, DiagnosticsActivity::class.java))
    }

    @Click(R.id.fabCreate)
    fun fabCreateScreen() {
        setLogText("Создаём экран...")
        createScreen()
    }

    @Click(R.id.deleteBind)
    fun deleteBinding() {
        setLogText("Удаляем привязку...")
        deleteContentBinding()
    }

    /**
     * Callable from background methods, because the generated override runs the update on the main
     * thread, where views may be touched.
     */
    @UiThread
    open fun setLogText(newLogText: CharSequence) {
        logText?.text = newLogText
    }

    @UiThread
    open fun onCreateSuccess(data: ProductBindingData?) {
        setLogText("Экран создан, товар: ${data?.name} (${data?.code})\nПривязываем товар...")
        // The second request starts only after creation succeeded. The message above ends with
        // three dots, so a caller waiting for the final log keeps waiting through the bind.
        bindScreen()
    }

    @UiThread
    open fun onBindSuccess(product: ProductBindingData?, screen: ScreenBindingData?, binding_type: String) {
        setLogText("Товар привязан: ${product?.name} (${product?.code})\n" +
                "Магазин: ${screen?.showcase}\nОбновлено: ${screen?.last_update}")
    }

    /**
     * Used for both create and bind failures, so a bind refusal carries the same prefix as a
     * create refusal.
     */
    @UiThread
    open fun onCreateError(error: String) {
        setLogText("Ошибка: $error")
    }

    @UiThread
    open fun onDeleteSuccess(product: String?, screen: String?) {
        setLogText("Привязка удалена: экран $screen, товар $product")
    }

    @UiThread
    open fun onDeleteError(error: String) {
        setLogText("Ошибка удаления: $error")
    }

    /**
     * Runs off the main thread because the request blocks on the network. An error reply, a good
     * reply and a missing reply each end in one UI callback.
     */
    @Background
    open fun createScreen() {
        try {
            val display = resources.displayMetrics
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Besides the three codes, the request carries device details. The Android ID and the
            // Wi-Fi MAC fall back to empty text when the platform gives null, and the screen size
            // comes in pixels from the current display metrics.
            val result = reply(api.createScreen(ScreenCreateRequest(screenCodeEdit!!.barCode, sknEdit!!.barCode, showcase,
                    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "",
                    Build.MODEL, Build.MANUFACTURER, wifi.connectionInfo.macAddress ?: "", Build.VERSION.RELEASE,
                    display.widthPixels, display.heightPixels, "android")))
            val error = result.error
            // A reply that names an error counts as a failure even if it also holds a product.
            if (error != null) onCreateError(error) else onCreateSuccess(result.product)
        } catch (e: ResourceUnavailable) {
            onCreateError(e.message!!)
        }
    }

    @Background
    open fun bindScreen() {
        try {
            // Same three codes as the create request, plus the fixed binding type.
            val result = reply(api.bindScreen(ScreenBindingRequest(screenCodeEdit!!.barCode, sknEdit!!.barCode, showcase, BINDING_TYPE)))
            val error = result.error
            if (error != null) onCreateError(error) else onBindSuccess(result.product, result.screen, BINDING_TYPE)
        } catch (e: ResourceUnavailable) {
            onCreateError(e.message!!)
        }
    }

    @Background
    open fun deleteContentBinding() {
        try {
            // Names the binding by the same codes and type that bindScreen sent.
            val result = reply(api.deleteContent(ContentDeleteRequest(screenCodeEdit!!.barCode, sknEdit!!.barCode, showcase, BINDING_TYPE)))
            val error = result.error
            if (error != null) onDeleteError(error) else onDeleteSuccess(result.product, result.screen)
        } catch (e: ResourceUnavailable) {
            onDeleteError(e.message!!)
        }
    }

    /** The API gives null when its error handler took a failed request. */
    private fun <T> reply(result: T?): T = result ?: throw ResourceUnavailable("Сервер недоступен")

    companion object {
        // Sent with both bind and delete, so a delete names the same kind of binding the create
        // flow made.
        private const val BINDING_TYPE = "product"
    }
}
