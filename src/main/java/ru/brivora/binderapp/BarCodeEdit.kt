/*
 * Fragment with a titled barcode field and a scan button. Each text edit runs validate, which sets
 * or clears the field error from an optional regex and then minLength, and then asks MainActivity
 * to re-validate. Scan results are written into the field, and the title comes from layout
 * attributes and from the saved state.
 */
package ru.brivora.binderapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.google.zxing.integration.android.IntentIntegrator

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.ViewById

@EFragment(R.layout.barcodeedit)
open class BarCodeEdit : Fragment() {

    @ViewById
    protected var barCodeEdit: EditText? = null;

    @ViewById
    protected var barCodeTitle: TextView? = null;

    @ViewById
    protected var scanButton: ImageButton? = null

    private var _title : String? = null

    /**
     * The setter writes into barCodeTitle at once, so it may only run once the views are bound.
     */
    var title : String?
        get() = _title
        set(title) {
            _title = title
            barCodeTitle!!.setText(_title)
        }

    /**
     * Upper-cased copy of the text, e.g. "ab12" gives "AB12"; validate checks the raw text
     * instead.
     */
    val barCode : String
        get() = barCodeEdit!!.text.toString().toUpperCase()

    /**
     * Reflects the last validate or clear call; it does not re-check the text.
     */
    val isValid : Boolean
        get() = barCodeEdit!!.error == null

    private var validatorRegex: Regex? = null

    private var validationErrorText = ""

    /**
     * With the default 6, "12345" fails and "123456" passes the length check.
     */
    var minLength = 6

    fun setValidation(validator: Regex, error: String) {
        validatorRegex = validator
        validationErrorText = error
    }

    override fun onInflate(context: Context?, attrs: AttributeSet?, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        // Attributes exist only when the fragment is inflated from a layout.
        if (attrs == null)
            return

        context?.let {
            val a = it.obtainStyledAttributes(attrs, R.styleable.BarCodeEdit)
            // Stored in the backing field because views are not bound yet; afterViews shows it
            // later.
            _title = a.getString(R.styleable.BarCodeEdit_title)
            a.recycle()
        }
    }

    fun validate() {
        val code = barCodeEdit!!.text.toString()

        // Validate the barcode first, if provided

        val validator = validatorRegex
        // Empty text skips the regex, so it fails only on length; non-empty text that misses the
        // regex gets the custom error even if it is long enough.
        if(code.isNotEmpty() && validator != null && !validator.matches(code))
            barCodeEdit!!.error = validationErrorText
        else // Then, check the content length
            barCodeEdit!!.error = when {
                code.length >= minLength -> null
                else -> "Минимальная длина = $minLength"
            }
    }

    @AfterViews
    protected fun afterViews() {
        barCodeTitle!!.setText(_title)
        barCodeEdit!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                validate()
                (activity as MainActivity).validate()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("saved_title", title)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        savedInstanceState?.run { title = savedInstanceState.getString("saved_title") }
    }

    @Click(R.id.scanButton)
    protected fun scan() {
        val integrator = IntentIntegrator.forSupportFragment(this)
        integrator.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Null for results that do not belong to a scan, which go to the default handling.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents == null) {
                Toast.makeText(context, "Отменено", Toast.LENGTH_LONG).show()
            } else
            {
                Toast.makeText(context, "Просканировано: " + result.contents, Toast.LENGTH_LONG).show()
                // Setting the text fires the watcher, so the scanned code is validated.
                barCodeEdit!!.setText(result.contents)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun clear() {
        barCodeEdit!!.setText("")
        // Marks the now empty field invalid without running validate.
        barCodeEdit!!.error = "Минимальная длина равна $minLength"
    }
}
