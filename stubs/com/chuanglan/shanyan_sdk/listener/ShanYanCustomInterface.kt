// Stand-in for the ShanYan one-key login SDK (com.chuanglan.shanyan_sdk), not served: only the members this app calls.
package com.chuanglan.shanyan_sdk.listener

import android.content.Context
import android.view.View

/**
 * A click on a custom view added to the login page.
 */
interface ShanYanCustomInterface {
    fun onClick(context: Context?, view: View?)
}
