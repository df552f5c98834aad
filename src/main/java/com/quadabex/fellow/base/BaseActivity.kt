/*
 * Base activity that locks portrait, builds its ViewModel from its generic type argument, and runs
 * a start hook once. It owns one reusable loading dialog, a live-room bubble laid over the content
 * view while LiveCenter reports a floating room, and back handling that lets in-content view
 * dialogs take the press first. onCreate creates the ViewModel and calls initViewModel. The first
 * onStart calls onInitialStart, which wires the back button and then bindViewModel. onDestroy
 * releases the subscriptions and the dialog.
 */
package com.quadabex.fellow.base

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.leaf.library.StatusBarUtil
import com.quadabex.taowo.R
import com.quadabex.fellow.ext.decorContentView
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.onMain
import com.quadabex.fellow.ext.removeFromSuperview
import com.quadabex.fellow.ext.setFullScreenStyle
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.ui.live.views.LiveFloatingView
import com.quadabex.fellow.util.KeyboardUtil
import com.quadabex.fellow.util.ProgressDialogBuilder
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.lang.reflect.ParameterizedType

abstract class BaseActivity<VM: BaseViewModel> : AppCompatActivity() {

    lateinit var viewModel: VM
    private var isFirst: Boolean = true
    /**
     * Subclasses add their subscriptions here, and onDestroy disposes them all; anything added
     * after that is disposed at once.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * Subclasses return true to get setFullScreenStyle in onCreate instead of a dark status bar.
     */
    open fun getFullScreen() = false

    private  var loadingDialog: Dialog? = null

    /**
     * The dialog is built once and reused, so dimEnabled only takes effect on the first call.
     * Dismissing first keeps a repeated call from stacking a second show.
     */
    fun showLoadingDialog(cancelable: Boolean = true, dimEnabled: Boolean = false) {
        loadingDialog?.dismiss()
        loadingDialog = loadingDialog ?: ProgressDialogBuilder.build(this, dimEnabled = dimEnabled)
        loadingDialog?.setCancelable(cancelable)
        loadingDialog?.show()
    }

    fun dismissLoadingDialog(delay: Long = 0L) {
        if (isDestroyed)
            return
        if (delay > 0L) {
            // With a delay, the dismissal is posted on the first child of the content view; if
            // that view has no child, nothing is dismissed.
            val decorWrap = (findViewById<View>(android.R.id.content) as? ViewGroup)
            val decor = decorWrap?.getChildAt(0)
            decor?.postDelayed({
                // Checked again because the activity can be destroyed while the delay runs.
                if (!isDestroyed)
                    loadingDialog?.dismiss()
            },delay)
        } else {
            loadingDialog?.dismiss()
        }
    }

    /**
     * When showing, dimming stays off and the delay is ignored; cancelable defaults to false here
     * but to true in showLoadingDialog.
     */
    fun toggleLoadingDialog(show: Boolean, cancelable: Boolean = false, delay: Long = 0L) =
        if (show) {
            showLoadingDialog(cancelable)
        } else {
            dismissLoadingDialog(delay)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Runs before onStart, so viewModel exists by the time onInitialStart calls bindViewModel.
        createViewModel()

        if (getFullScreen())
            setFullScreenStyle()
        else
            StatusBarUtil.setDarkMode(this)

    }

    open fun onInitialStart() {
        findViewById<View>(R.id.btnBack)?.setOnClickListener {
            KeyboardUtil.hideKeyboard(it)
            onBackPressed()
        }
        bindViewModel()
    }

    override fun onPause() {
        super.onPause()
        Log.d(toString(), "onPause:finishing:$isFinishing")
    }

    override fun onStop() {
        super.onStop()
        Log.d(toString(), "onStop: finishing:$isFinishing")
        // onFinished runs only when the stop comes from finishing, not when the screen just goes
        // to the background.
        if (isFinishing) {
            onFinished()
        }
    }

    /**
     * Full-size container added to the content view only while a room floats; it holds the bubble.
     */
    private var liveParentView : RelativeLayout? = null
    private var liveFloating: LiveFloatingView? = null
    private var liveDisposable : Disposable? = null

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // While a room floats, its bubble lies over this screen's content; it goes with the room.
        liveDisposable = LiveCenter.floating.onMain().subscribe { floating ->
            if (floating.room == null) {
                liveParentView?.removeFromSuperview()
                liveParentView = null
                liveFloating = null
            } else if (liveParentView == null) {
                val view = LiveFloatingView(this, null)
                liveFloating = view
                liveParentView = RelativeLayout(this).apply {
                    addView(view, RelativeLayout.LayoutParams(wrapContent, wrapContent).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        // Pins the bubble to the bottom right, 12dp from the right edge and 120dp
                        // above the bottom.
                        setMargins(0, 0, 12.dp, 120.dp)
                    })
                }
                decorContentView().addView(liveParentView, matchParent, matchParent)
            }
        }
    }

    open fun onFinished() {
        Log.d(toString(), "onFinishing")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(toString(), "onDestroy")
        compositeDisposable.dispose()
        // This subscription is kept apart from compositeDisposable and needs its own dispose.
        liveDisposable?.dispose()
        loadingDialog?.dismiss()
    }

    override fun onStart() {
        super.onStart()
        // isFirst resets only with a new instance, so a recreated activity runs onInitialStart
        // again.
        if (isFirst) {
            isFirst = false
            onInitialStart()
        }
    }

    /**
     * Reads the type argument from the superclass, or from one level higher when the direct
     * superclass isn't parameterized. For example, B : A with A : BaseActivity<LoginVM> yields
     * LoginVM. A non-Class argument falls back to BaseViewModel. If neither level is
     * parameterized, viewModel stays unset and initViewModel isn't called.
     */
    open fun createViewModel() {
        var type = javaClass.genericSuperclass
        if (type !is ParameterizedType) {
            type = (type as Class<*>).genericSuperclass
        }
        if (type is ParameterizedType) {
            val argument = type.actualTypeArguments[0]
            val c =
                if (argument is Class<*>)
                    @Suppress("UNCHECKED_CAST")
                    argument as Class<VM>
                else
                    BaseViewModel::class.java
            // Scoped to this activity, so the same instance is returned across configuration
            // changes.
            viewModel = ViewModelProvider(this).get(c) as VM

            initViewModel()
        }
    }

    open fun initViewModel() {
    }

    open fun bindViewModel() {
    }

    private fun observeDefUIChange() {
        lifecycle.addObserver(viewModel)
    }

    /**
     * True when any direct child of the content view is a view dialog root.
     */
    fun hasPresetViewDialog(): Boolean {
        val viewList = decorContentView().children.toList()
        if (viewList.isNotEmpty()) {
            viewList.forEach {
                if (it is BasePresentViewDialog.RootView) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Sends back to every view dialog in child order, whatever each one returns.
     */
    fun dismissAllViewDialogs() {
        decorContentView().children.toList().forEach {
            (it as? BasePresentViewDialog.RootView)?.onBackPressed()
        }
    }

    fun clearPresetViewDialog(): Boolean {
        // Reversed so the last-added, topmost dialog gets the press first; the loop stops at the
        // first one that takes it.
        decorContentView().children.toList().reversed().forEach {
            if ((it as? BasePresentViewDialog.RootView)?.onBackPressed() == true)
                return true
        }
        return false
    }

    override fun onBackPressed() {
        if (clearPresetViewDialog())
            return
        super.onBackPressed()
    }
}
