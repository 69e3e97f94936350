/*
 * Subclass of MainActivity that wires its fields and views and moves selected calls onto other
 * threads. onCreate makes this instance's notifier current while init_ and the parent's onCreate
 * run, then restores the previous one. Every setContentView override fires notifyViewChanged,
 * which calls onViewChanged to bind views and fragments, attach click listeners, and then run
 * afterViews and initApiService. The result callbacks post the parent's handling to the UI thread
 * through UiThreadExecutor. createScreen, bindScreen and deleteContentBinding run the parent's
 * versions on BackgroundExecutor, and IntentBuilder_ starts this activity from a context or a
 * fragment.
 */
package ru.brivora.binderapp

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.androidannotations.api.BackgroundExecutor
import org.androidannotations.api.UiThreadExecutor
import org.androidannotations.api.builder.ActivityIntentBuilder
import org.androidannotations.api.builder.PostActivityStarter
import org.androidannotations.api.view.HasViews
import org.androidannotations.api.view.OnViewChangedListener
import org.androidannotations.api.view.OnViewChangedNotifier

import ru.brivora.domain.ProductBindingData
import ru.brivora.domain.ScreenBindingData
import ru.brivora.rest.RetailRotorRestApiErrorHandler_
import ru.brivora.rest.RetailRotorRestApi_

class MainActivity_ : MainActivity(), HasViews, OnViewChangedListener {
    /**
     * Owned by this instance; listeners registered in init_ end up here because onCreate makes it
     * the current notifier first.
     */
    private val onViewChangedNotifier_ = OnViewChangedNotifier()
    
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The previous notifier is kept and restored once super.onCreate returns, so registrations
        // made during this onCreate stay on this activity's notifier only.
        val previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_)
        // Runs before super.onCreate so that clientResponseErrorHandler and api are already
        // assigned when the parent's onCreate executes.
        init_(savedInstanceState)
        super.onCreate(savedInstanceState)
        OnViewChangedNotifier.replaceNotifier(previousNotifier)
        // Called after the notifier is restored; the override below still notifies
        // onViewChangedNotifier_, so views are bound right after the layout is inflated.
        setContentView(R.layout.activity_main)
    }

    override fun <T : View?> internalFindViewById(id: Int): T? {
        // Unchecked cast: the caller picks T, and a wrong type fails with ClassCastException where
        // the value is used, not here.
        return findViewById(id) as T?
    }

    private fun init_(savedInstanceState: Bundle?) {
        OnViewChangedNotifier.registerOnViewChangedListener(this)
        clientResponseErrorHandler = RetailRotorRestApiErrorHandler_.getInstance_(this)
        api = RetailRotorRestApi_(this)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Each setContentView variant notifies after inflating, so onViewChanged re-binds views
        // whenever the content is replaced.
        onViewChangedNotifier_.notifyViewChanged(this)
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        onViewChangedNotifier_.notifyViewChanged(this)
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        onViewChangedNotifier_.notifyViewChanged(this)
    }

    companion object {

        @JvmStatic
        fun intent(context: Context): IntentBuilder_ {
            return IntentBuilder_(context)
        }

        @JvmStatic
        fun intent(fragment: android.app.Fragment): IntentBuilder_ {
            return IntentBuilder_(fragment)
        }
        
        @JvmStatic
        fun intent(fragment: android.support.v4.app.Fragment): IntentBuilder_ {
            return IntentBuilder_(fragment)
        }
    }

    override fun onViewChanged(hasViews: HasViews) {
        logText = hasViews.internalFindViewById<TextView>(R.id.logText)
        val fabCreate = hasViews.internalFindViewById<View>(R.id.fabCreate)
        val fabDeleteBind = hasViews.internalFindViewById<View>(R.id.deleteBind)
        // A layout without fabCreate or deleteBind leaves the listener unset instead of failing.
        if (fabCreate != null) {
            fabCreate.setOnClickListener { fabCreateScreen() }
        }
        if (fabDeleteBind != null) {
            fabDeleteBind.setOnClickListener { deleteBinding() }
        }
        // The fragments are looked up through supportFragmentManager; when one is absent, the
        // nullable cast stores null.
        screenCodeEdit = findSupportFragmentById(R.id.screenCodeEdit) as BarCodeEdit?
        sknEdit = findSupportFragmentById(R.id.sknEdit) as BarCodeEdit?
        afterViews()
        // afterViews and initApiService run last, after views, listeners and both fragments are
        // assigned.
        initApiService()
    }

    class IntentBuilder_ : ActivityIntentBuilder<IntentBuilder_> {

        /**
         * At most one of these two fields is set, chosen by the constructor used; startForResult
         * checks the support fragment first.
         */
        private var fragmentSupport: android.support.v4.app.Fragment? = null
        private var fragment: android.app.Fragment? = null

        constructor(context: Context) : super(context, MainActivity_::class.java) {
        }

        constructor(fragment: android.app.Fragment) : super(fragment.activity, MainActivity_::class.java) {
            this.fragment = fragment
        }
        constructor(fragment: android.support.v4.app.Fragment) : super(fragment.activity, MainActivity_::class.java) {
            this.fragmentSupport = fragment
        }

        /**
         * The routing order is support fragment, then platform fragment, then an Activity context
         * via ActivityCompat; a non-Activity context falls back to plain startActivity, and
         * requestCode is dropped there.
         */
        override fun startForResult(requestCode: Int): PostActivityStarter {
            if (fragmentSupport != null) {
                // Unlike the platform-fragment branch, lastOptions is not passed on this path.
                fragmentSupport!!.startActivityForResult(intent, requestCode)
            } else if (fragment != null) {
                fragment!!.startActivityForResult(intent, requestCode, lastOptions)
            } else {
                if (context !is Activity) {
                    context.startActivity(intent, lastOptions)
                } else {
                    ActivityCompat.startActivityForResult(context as Activity, intent, requestCode, lastOptions)
                }
            }
            // Wraps the builder's context, which for fragment constructors is fragment.activity.
            return PostActivityStarter(context)
        }
    }
    private fun findSupportFragmentById(id: Int): android.support.v4.app.Fragment? {
        return supportFragmentManager.findFragmentById(id)
    }

    override fun setLogText(newLogText: CharSequence) {
        // Posts the parent's implementation to the UI thread with no delay, so background work can
        // call this safely; the five callbacks below follow the same pattern.
        UiThreadExecutor.runTask("", Runnable {
            super@MainActivity_.setLogText(newLogText)
        }, 0L)
    }

    override fun onCreateSuccess(data: ProductBindingData?) {
        UiThreadExecutor.runTask("", Runnable {
            super@MainActivity_.onCreateSuccess(data)
        }, 0L)
    }

    override fun onBindSuccess(product: ProductBindingData?, screen: ScreenBindingData?, binding_type: String) {
        UiThreadExecutor.runTask("", Runnable {
            super@MainActivity_.onBindSuccess(product, screen, binding_type)
        }, 0L)
    }

    override fun onDeleteSuccess(product: String?, screen: String?) {
        UiThreadExecutor.runTask("", Runnable {
            super@MainActivity_.onDeleteSuccess(product, screen)
        }, 0L)
    }

    override fun onDeleteError(error: String) {
        UiThreadExecutor.runTask("", Runnable {
            super@MainActivity_.onDeleteError(error)
        }, 0L)
    }

    override fun onCreateError(error: String) {
        UiThreadExecutor.runTask("", Runnable {
            super@MainActivity_.onCreateError(error)
        }, 0L)
    }

    override fun createScreen() {
        // Runs the parent's createScreen on BackgroundExecutor; any Throwable is handed to the
        // default uncaught-exception handler, as on a plain thread. bindScreen and
        // deleteContentBinding do the same.
        BackgroundExecutor.execute(object : BackgroundExecutor.Task("", 0L, "") {
            override fun execute() {
                try {
                    super@MainActivity_.createScreen()
                } catch (e: Throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
                }
            }
        })
    }

    override fun bindScreen() {
        BackgroundExecutor.execute(object : BackgroundExecutor.Task("", 0L, "") {
            override fun execute() {
                try {
                    super@MainActivity_.bindScreen()
                } catch (e: Throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
                }
            }
        })
    }

    override fun deleteContentBinding() {
        BackgroundExecutor.execute(object : BackgroundExecutor.Task("", 0L, "") {
            override fun execute() {
                try {
                    super@MainActivity_.deleteContentBinding()
                } catch (e: Throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e)
                }
            }
        })
    }

}
