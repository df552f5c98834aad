// Stand-in for the data binding runtime (androidx.databinding), not served: only the members this app calls.
package androidx.databinding

import android.view.View

/**
 * Base of the binding classes: holds the root view of the bound layout.
 */
abstract class ViewDataBinding protected constructor(val root: View)
