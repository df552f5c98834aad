// Stand-in for the data binding runtime (androidx.databinding), not served: only the members this app calls.
package androidx.databinding

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    /**
     * Sets the layout as the activity's content and binds it. The binding class is found by the
     * naming convention: layout activity_continuous_noble of package p gives
     * p.databinding.ActivityContinuousNobleBinding, whose static bind(View) builds it.
     */
    @JvmStatic
    fun <T : ViewDataBinding> setContentView(activity: Activity, layoutId: Int): T {
        activity.setContentView(layoutId)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val root = content.getChildAt(content.childCount - 1)
        val resources = activity.resources
        val layoutName = resources.getResourceEntryName(layoutId)
        val className = resources.getResourcePackageName(layoutId) + ".databinding." +
            layoutName.split('_').joinToString("") { part -> part.replaceFirstChar { it.uppercaseChar() } } +
            "Binding"
        val bindingClass = Class.forName(className, true, activity.classLoader)
        val bind = bindingClass.getMethod("bind", View::class.java)
        @Suppress("UNCHECKED_CAST")
        return bind.invoke(null, root) as T
    }
}
