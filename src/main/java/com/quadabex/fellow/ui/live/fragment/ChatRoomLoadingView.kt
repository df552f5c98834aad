/*
 * Inflates the chat-room loading layout into itself when constructed. No parameter has a default,
 * so @JvmOverloads adds no shorter constructor.
 */
package com.quadabex.fellow.ui.live.fragment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout

import com.quadabex.taowo.R

class ChatRoomLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : RelativeLayout(context, attrs) {

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.activity_chat_room_loading, this)
    }
}
