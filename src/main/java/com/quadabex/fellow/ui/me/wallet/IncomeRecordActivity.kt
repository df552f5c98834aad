/*
 * Shows the income record list by placing a single record fragment into the screen's frame layout
 * under a fixed title.
 */
package com.quadabex.fellow.ui.me.wallet

import android.os.Bundle
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_wallet_record.*

class IncomeRecordActivity : BaseActivity<WalletRecordViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_record)
        tvTitle.text = "收入记录"
        // Each onCreate replaces the frame's contents with a new income_record fragment.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frameLayout, WalletRecordFragment.newInstance("income_record")).commit()
    }
}
