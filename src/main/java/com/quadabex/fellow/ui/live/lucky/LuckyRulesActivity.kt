/*
 * Shows the lucky-box rules as plain text, loaded once from luckyRules when the screen is created,
 * and the back button finishes the activity. A failed request is swallowed, so txtContent keeps
 * whatever the layout gives it.
 */
package com.quadabex.fellow.ui.live.lucky

import android.os.Bundle
import com.quadabex.fellow.api.ApiService
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.rx.RxSchedulers
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_lucky_rules.*

class LuckyRulesActivity : BaseActivity<NoViewModel>() {

    override fun getFullScreen() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lucky_rules)

        back.onClick {
            finish()
        }

        // There is no progress indicator or retry; the request is only held in
        // compositeDisposable.
        compositeDisposable.add(ApiService.api.luckyRules()
            .compose(RxSchedulers.ioMapMain())
            .subscribe({
                txtContent.text = it.content
            }, {
                // Errors are ignored
            }))
    }

}
