/*
 * Binds BarCodeEdit to its layout. onCreate registers this fragment with its own notifier, and
 * onCreateView inflates barcodeedit when the parent returns no view. onViewCreated fires the
 * notifier, whose onViewChanged looks up the views, hooks the scan button and calls afterViews.
 * onDestroyView clears the view references until the next view is created.
 */
package ru.brivora.binderapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import org.androidannotations.api.builder.FragmentBuilder
import org.androidannotations.api.view.HasViews
import org.androidannotations.api.view.OnViewChangedListener
import org.androidannotations.api.view.OnViewChangedNotifier

class BarCodeEdit_ : BarCodeEdit(), HasViews, OnViewChangedListener {

    private var contentView_: View? = null

    private val onViewChangedNotifier_ = OnViewChangedNotifier()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The previous notifier is restored after creation so the registration in init_ lands only
        // on this fragment's notifier.
        val previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_)
        init_(savedInstanceState)
        super.onCreate(savedInstanceState)
        OnViewChangedNotifier.replaceNotifier(previousNotifier)
    }

    override fun <T: View?> internalFindViewById(id: Int): T? {
        // Null before the view is created and after it is destroyed.
        return if (contentView_ == null) null else contentView_!!.findViewById<T>(id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState)
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.barcodeedit, container, false)
        }
        return contentView_
    }

    override fun onDestroyView() {
        super.onDestroyView()
        contentView_ = null
        // Cleared so no references to the old views outlive them.
        barCodeEdit = null
        barCodeTitle = null
        scanButton = null
    }

    private fun init_(savedInstanceState: Bundle?) {
        OnViewChangedNotifier.registerOnViewChangedListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewChangedNotifier_.notifyViewChanged(this)
    }

    override fun onViewChanged(hasViews: HasViews) {
        barCodeEdit = hasViews.internalFindViewById(R.id.barCodeEdit)
        barCodeTitle = hasViews.internalFindViewById(R.id.barCodeTitle)
        scanButton = hasViews.internalFindViewById(R.id.scanButton)
        // If the layout lacks the button, no click handler is set.
        if (scanButton != null) {
            scanButton!!.setOnClickListener(object : View.OnClickListener {

                override fun onClick(arg: View) {
                    scan()
                }
            })
        }
        // Runs last because afterViews dereferences the fields assigned just above.
        afterViews()
    }

    class FragmentBuilder_ : FragmentBuilder<FragmentBuilder_, BarCodeEdit>() {

        override fun build(): BarCodeEdit {
            val fragment_ = BarCodeEdit_()
            // Passes the builder's collected arguments to the new fragment.
            fragment_.arguments = args
            return fragment_
        }

    }

    companion object {

        @JvmStatic
        fun builder(): FragmentBuilder_ {
            return FragmentBuilder_()
        }
    }


}
