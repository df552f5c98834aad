/*
 * Full-screen host for ChatRoomRedBagResultView. start() puts the packet id into the intent.
 * onCreate builds the view in code, passes it the id and shows its back button.
 */
package com.quadabex.fellow.ui.packet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.quadabex.fellow.base.BaseActivity
import com.quadabex.fellow.base.NoViewModel
import com.quadabex.fellow.ext.visible
import com.quadabex.fellow.ui.live.dialog.redbag.ChatRoomRedBagResultView
import com.quadabex.taowo.R

class PacketResultsActivity : BaseActivity<NoViewModel>() {

    lateinit var contentView: ChatRoomRedBagResultView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        contentView = ChatRoomRedBagResultView(this, null)

        setContentView(contentView)

        val id = intent.getStringExtra(EXTRA_ID)
        // A launch without the extra gives the view an empty string instead of null.
        contentView.packetId = id?:""

        contentView.findViewById<ImageView>(R.id.btnBack).visible()


    }

    companion object {
        private const val EXTRA_ID = "extra_id"
        /**
         * EXTRA_ID is private, so this is the only shown way to pass the id into the screen.
         */
        fun start(context:Context,id:String) {
            context.startActivity(Intent(context,PacketResultsActivity::class.java).putExtra(EXTRA_ID, id))
        }

    }

}
