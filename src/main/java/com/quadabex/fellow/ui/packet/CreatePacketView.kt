/*
 * Custom view for composing a red packet in one of three modes (gift, diamond coins or 比伴币 money),
 * chosen by configGift, configCoin or configMoney showing one layout and hiding the other two.
 * Text watchers and the gift picker callback write into selectCount, selectCoins and selectGift.
 * The derived type reads which layout is visible, so a config method must run before refreshUser
 * or checkCanCreate. checkCanCreate then validates these fields and builds the request map, using
 * getTotalCoins for the amount.
 */
package com.quadabex.fellow.ui.packet

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.goneIf
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.model.DataGroup
import com.quadabex.fellow.model.Gift
import com.quadabex.fellow.model.User
import com.quadabex.fellow.ui.live.dialog.EnumPacketCoinType
import com.quadabex.fellow.ui.live.dialog.EnumPacketType
import com.quadabex.fellow.util.GlideUtil
import com.quadabex.fellow.util.ToastUtil
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.view_create_packet_coin.view.*

class CreatePacketView : FrameLayout {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_create_packet_coin, this, true)
        // Keeps selectCount in step with the count field; text that does not parse as an Int, such
        // as an overflowing "99999999999", yields 0. Clearing the field re-enters this watcher
        // with empty text, which also sets 0.
        editCount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A leading zero is rejected by clearing the field
                selectCount = if (!s.isNullOrEmpty()) {
                    if (s.startsWith("0")) {
                        editCount.setText("")
                        0
                    } else {
                        s.toString().toIntOrNull() ?: 0
                    }
                } else {
                    0
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // The override only adds a toast; the superclass still trims the input to 20 characters.
        editMessage.filters = arrayOf(object : InputFilter.LengthFilter(20) {
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Warn once the message has no room left
                val destLen = dest.length
                // Room left after the edit: with 18 characters and a plain insert (dend == dstart)
                // count is 2, so no toast; at 20 characters it is 0 and the toast shows.
                val count: Int = this.max - (destLen - (dend - dstart))
                if (count <= 0) ToastUtil.showStream(context, "抱歉，消息字数不能超过20个字")
                return super.filter(source, start, end, dest, dstart, dend)
            }
        })
        originCountHint = "填写个数"
    }


    var selectGiftFromPackage = false
    // Has no initializer; the constructor body assigns it, and refreshGroup replaces it with the
    // member count.
    private var originCountHint: String
    private var selectCount = 0
    private var selectGift: Gift? = null
    private var selectCoins = 0
    // Chosen by layout visibility, with gift checked first, then money, else coin. It is
    // recomputed on every read.
    private val type: EnumPacketType
        get() = when {
            layoutGift.visibility == View.VISIBLE -> {
                EnumPacketType.Gift
            }
            layoutMoney.visibility == View.VISIBLE -> {
                EnumPacketType.Money
            }
            else -> {
                EnumPacketType.Coin
            }
        }

    // For a single user outside gift mode, the count row is hidden and selectCount is fixed at 1.
    // Gift mode is only detected if configGift ran first; otherwise the count field stays.
    fun refreshUser(user: User) {
        GlideUtil.loadAvatar(context, imgAvatar, user.avatar, user.gender, "mthumb")
        tvName.text = "“${user.remark()}”"

        if (layoutGift.visibility != View.VISIBLE) {
            layoutCount.gone()
            selectCount = 1
            txtRedBagCount.text = "礼物数量"
            editCount.hint = "请输入礼物数量"
        }
        tvCoinTitle.text = "钻石金额"
        tvMoneyTitle.text = "比伴币总金额"
    }

    fun refreshGroup(group: DataGroup) {
        GlideUtil.loadImage(context, imgAvatar, group.avatar, "mthumb")
        tvName.text = "“${group.name}”"
        originCountHint = "本群共${group.member_count}人"
        editCount.hint = originCountHint
        tvCoinTitle.text = "钻石总金额"
        tvMoneyTitle.text = "比伴币总金额"
    }

    // Returns null after a toast on the first failed check: count, then gift or amount for the
    // current type. Coin and money both read selectCoins. Example: coin mode with count 5 and 100
    // coins gives type, total_coin 100, Luck coin_type, total_count 5 and msg.
    fun checkCanCreate(): MutableMap<String, Any?>? {
        if (selectCount == 0) {
            ToastUtil.showStream(context, "请输入红包个数")
            return null
        }
        if (type == EnumPacketType.Gift) {
            if (selectGift == null) {
                ToastUtil.showStream(context, "请选择红包礼物")
                return null
            }
        } else if (type == EnumPacketType.Coin) {
            if (selectCoins == 0) {
                ToastUtil.showStream(context, "请输入钻石数")
                return null
            }
        } else {
            if (selectCoins == 0) {
                ToastUtil.showStream(context, "请输入比伴币")
                return null
            }
        }

        val result = mutableMapOf<String, Any?>()
        result["type"] = type.value
        if (type == EnumPacketType.Coin) {
            result["total_coin"] = getTotalCoins()
            result["coin_type"] = EnumPacketCoinType.Luck.value
        } else if (type == EnumPacketType.Money) {
            result["total_money"] = getTotalCoins()
            result["coin_type"] = EnumPacketCoinType.Luck.value
        } else {
            result["gift_id"] = selectGift?.id
            result["use_gift_box"] = selectGiftFromPackage
        }
        result["total_count"] = selectCount
        // A message that is empty after trimming falls back to the default greeting.
        val message = editMessage.text.trim().toString().takeIf { it.isNotEmpty() } ?: "恭喜发财"
        result["msg"] = message
        return result
    }

    // In gift mode the total is count times the gift's gold, e.g. 3 gifts of gold 10 give 30. A
    // missing gift counts as 0. In the other modes it is the amount typed.
    fun getTotalCoins(): Int {
        return when {
            layoutGift.visibility == View.VISIBLE -> {
                selectCount * (selectGift?.gold ?: 0)
            }
            else -> {
                selectCoins
            }
        }
    }

    fun configGift() {
        layoutGift.visible()
        layoutCoin.gone()
        layoutMoney.gone()

        // A gift from the package caps the count at the package's remaining quantity: a larger
        // selectCount is reset and the field cleared.
        viewGiftPicker.onSelectGift = {
            setSelectGift(it.gift)
            this.selectGiftFromPackage = it.fromPackage
            if (it.fromPackage) {
                val remainCount = it.gift.count
                editCount.hint = "填写个数（包裹剩余${remainCount}个）"
                if (selectCount > remainCount) {
                    this.selectCount = 0
                    editCount.setText("")
                }
            }
            viewGiftPicker.gone()
        }
        layoutGiftRemain.setOnClickListener {
            // Passes whether the picker is currently shown to goneIf.
            viewGiftPicker.goneIf(viewGiftPicker.visibility == View.VISIBLE)
        }
    }

    fun configMoney() {
        layoutGift.gone()
        layoutMoney.visible()
        layoutCoin.gone()
        // Each call attaches another watcher. The money and coin fields share selectCoins, so only
        // the visible mode's field should be edited. Leading-zero and parse handling match the
        // count field.
        editMoney.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                selectCoins = if (!s.isNullOrEmpty()) {
                    if (s.startsWith("0")) {
                        editMoney.setText("")
                        0
                    } else {
                        s.toString().toIntOrNull() ?: 0
                    }
                } else {
                    0
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    fun configCoin() {
        layoutGift.gone()
        layoutMoney.gone()
        layoutCoin.visible()
        // Same rules as the money watcher, writing selectCoins from the coin field.
        editCoin.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                selectCoins = if (!s.isNullOrEmpty()) {
                    if (s.startsWith("0")) {
                        editCoin.setText("")
                        0
                    } else {
                        s.toString().toIntOrNull() ?: 0
                    }
                } else {
                    0
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }


    // A null gift restores the placeholder text and hides the icon. A non-null one shows its name
    // and loads its icon.
    private fun setSelectGift(value: Gift?) {
        this.selectGift = value
        if (value == null) {
            tvSelectGift.text = "请选择礼物"
            imgSelectGift.gone()
        } else {
            tvSelectGift.text = value.name
            imgSelectGift.visible()
            GlideUtil.loadImage(context, imgSelectGift, value.icon)
        }
    }

}
