/*
 * Shows the cached wallet's balances and links to recharge, withdraw, wealth and record screens.
 * The screen watches CacheManager's wallet data and fills each field, falling back to placeholders
 * when no wallet is cached. Each resume asks CacheManager for a fresh wallet, so the observer
 * redraws after the user returns. Withdrawal opens a URI stored in the wallet itself.
 */
package com.quadabex.fellow.ui.me.wallet

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.sankuai.waimai.router.Router
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.clipCorner
import com.quadabex.fellow.ext.dp
import com.quadabex.fellow.ext.formatPrice
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.or
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.activity_wallet.*

class WalletActivity : BaseActivity<NoViewModel>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        btnCharge.onClick { RechargeActivity.start(this, 0) }
        btnWithdraw.onClick { withdraw() }
        viewWealth.onClick { startActivity(Intent(this, WealthLevelActivity::class.java)) }
        btnCoinRecord.onClick { startActivity(Intent(this, CoinRecordActivity::class.java)) }
        btnIncomeRecord.onClick { startActivity(Intent(this, IncomeRecordActivity::class.java)) }
        // Opens the same recharge screen as btnCharge, but passes 1 instead of 0.
        btnChargeDiamond.onClick { RechargeActivity.start(this, 1) }

        tvTitle.text = "我的钱包"

        viewCoin.clipCorner(5.dp)
        viewWealth.clipCorner(5.dp)

        CacheManager.getWallet().observe(this, Observer {
            // A null wallet resets every field to "--" or the default label rather than keeping
            // stale values.
            if (it != null) {
                txtCoins.text = it.balance.formatPrice()
                txtIncome.text = it.income.formatPrice()
                txtWealthLevel.text = "我的财富值：${it.wealth}"
                // Uses the default label whenever service is null.
                btnWithdraw.text = it.service?.or("提现") ?: "提现"
                tv_diamond.text = it.diamond.toString()
            } else {
                txtCoins.text = "--"
                txtIncome.text = "--"
                tv_diamond.text = "--"
                txtWealthLevel.text = "我的财富值：--"
                btnWithdraw.text = "提现"
            }
            // Re-read from the cache on every wallet update, whether or not the wallet is null.
            vUserTags.user = CacheManager.getUser()
            vUserTags.showGender = false
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so values change after coming back from
        // recharge or withdraw.
        CacheManager.refreshWallet(true)
    }

    private fun withdraw() {
        // Does nothing when no wallet has been loaded yet.
        CacheManager.getWallet().value?.let {
            Router.startUri(this, it.withdraw)
        }
    }
}
