/*
 * Lists a fixed set of sound effects as tappable tiles and plays one at a time. A tap asks
 * LiveCenter to play the effect by id and path, then animates that tile's circular progress over
 * the effect's duration. playEffect blocks other taps until the animation ends and clears it.
 */
package com.quadabex.fellow.ui.live.music

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout

import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ui.live.LiveCenter
import com.quadabex.fellow.widget.CircleProgressBar
import com.quadabex.sm.ui.adapter.BaseAdapter
import com.quadabex.taowo.R

import kotlinx.android.synthetic.main.fragment_sound_effect.view.*
import kotlinx.android.synthetic.main.item_dub.view.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.matchParent

class SoundEffectView @JvmOverloads constructor(context: Context) : LinearLayout(context){

    companion object{
        /**
         * The millisecond values here become dub.duration, which sets both the progress end value
         * and the animation length; for example, 3 * 1000 gives a 3000 ms sweep from 0 to 3000.
         */
        val dubs = arrayListOf(
                Dub(1,R.mipmap.dub_laugh,"大笑",3 * 1000,"/assets/dub_laugh.mp3"),
                Dub(2,R.mipmap.dub_crow,"乌鸦叫",3 * 1000, "/assets/dub_crow.mp3"),
                Dub(3,R.mipmap.dub_applaud,"鼓掌",3 * 1000, "/assets/dub_applaud.mp3"),
                Dub(4,R.mipmap.dub_kiss,"么么哒",2 * 1000,"/assets/dub_kiss.mp3"),
                Dub(5,R.mipmap.dub_embarrassing,"尴尬",4 * 1000,"/assets/dub_embarrassing.mp3"),
                Dub(6,R.mipmap.dub_hiss,"嘘声",1 * 1000,"/assets/dub_hiss.mp3")
        )
    }

    init {
        inflate(context,R.layout.fragment_sound_effect,this).run{
            recyclerView.adapter = DubAdapter(context).apply {
                replace(dubs)
            }
        }
    }

    inner class DubAdapter(context: Context) : BaseAdapter<Dub>(context){
        override fun getConvertView(viewType: Int): Any = R.layout.item_dub

        /**
         * Shared by all rows, so only one effect plays at a time; null means nothing is playing.
         */
        var playEffect :Dub? = null
        override fun onBindViewHolder(holder: ViewHolder, i: Int) {
            holder.itemView.run {
                // Each tile is fixed at 54 dp wide and fills the row height.
                layoutParams.apply {
                    width = context.dip(54)
                    height = matchParent
                }
                val dub = getItem(i) as Dub
                icon.imageResource = dub.icon
                tv_title.text = dub.name
                // Resets the indicator to zero on each bind, so a recycled view does not keep
                // another tile's progress.
                circleIndicator.setProgress(0f,dub.duration)
                onClick {
                   // Taps are ignored while any effect is playing.
                   if(playEffect == null){
                       LiveCenter.playEffect(dub.id,dub.path)
                       startAnim(circleIndicator,dub)
                       playEffect = dub
                   }
                }
            }
        }

        internal fun startAnim(target: CircleProgressBar, dub: Dub) {
            // Animates the "progress" property from 0 to the duration over that many milliseconds;
            // with a linear interpolator the value equals the elapsed time, so 1500 ms into a 3000
            // ms dub shows 1500.
            ObjectAnimator.ofFloat(target, "progress", 0f, dub.duration.toFloat()).apply {
                duration = dub.duration.toLong()
                interpolator = LinearInterpolator()
                start()
            }.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    target.progress = 0f
                    playEffect = null
                }
            })
        }
    }
}
