/*
 * Wraps a video-on-demand player in a FrameLayout whose inflated layout holds a render view, a
 * loading indicator and a play button. The player's event listener shows and hides those views as
 * buffering, playback start and playback end occur, and a click anywhere on the view switches
 * between pause and resume. Callers set a url with setDataSource and then call resume. The first
 * resume starts the url and later ones continue it, with playerStarted tracking which case
 * applies. stop and release end playback and tear down the render view.
 */
package com.quadabex.sm.widget.photoPreview

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.tencent.rtmp.ITXVodPlayListener
import com.tencent.rtmp.TXLiveConstants
import com.tencent.rtmp.TXVodPlayer
import com.quadabex.fellow.ext.gone
import com.quadabex.fellow.ext.onClick
import com.quadabex.fellow.ext.visible
import com.quadabex.taowo.R
import kotlinx.android.synthetic.main.widget_player_view.view.*

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes){
    // Single player for the view's lifetime; setDataSource reuses it for each new url rather than
    // creating another.
    private val txVodPlayer: TXVodPlayer = TXVodPlayer(context)

    private var url: String? = null

    // False until startPlay has run for the current url, and again once playback ends; resume()
    // uses it to choose between starting and resuming.
    private var playerStarted = false

    init {
        View.inflate(context, R.layout.widget_player_view, this)

        // txPLayerView comes from the layout inflated just above, so the inflate call must run
        // before this binding.
        txVodPlayer.setPlayerView(txPLayerView)
        txVodPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION)
        // With autoplay on, startPlay begins playing as soon as the stream loads, so resume needs
        // no second call.
        txVodPlayer.setAutoPlay(true)
        txVodPlayer.setVodListener(object : ITXVodPlayListener{
            override fun onPlayEvent(player: TXVodPlayer?, evt: Int, param: Bundle?) {
                when(evt){
                    TXLiveConstants.PLAY_EVT_VOD_LOADING_END -> {
                        Log.d("VIDEO","LOADING_END")
                        loading.gone()
                    }
                    TXLiveConstants.PLAY_EVT_PLAY_BEGIN -> {
                        Log.d("VIDEO","PLAY_BEGIN")
                        btnPlay.gone()
                    }
                    // Clearing the flag here makes the next resume() call startPlay on the url
                    // again instead of resuming a finished stream.
                    TXLiveConstants.PLAY_EVT_PLAY_END -> {
                        btnPlay.visible()
                        playerStarted = false
                        Log.d("VIDEO","PLAY_END")
                    }
                    TXLiveConstants.PLAY_EVT_PLAY_PROGRESS -> {
                        param!!.getInt(TXLiveConstants.EVT_PLAY_PROGRESS)
                    }
                    TXLiveConstants.PLAY_EVT_PLAY_LOADING -> {
                        Log.d("VIDEO","LOADING")

                        loading.visible()
                    }
                }
            }

            override fun onNetStatus(player: TXVodPlayer?, status: Bundle?) {

            }
        })

        // If the player is playing, a tap pauses it. In any other state, including before the
        // first start, a tap goes through resume().
        onClick {
            if(txVodPlayer.isPlaying){
                pause()
            }else{
                resume()
            }
        }
    }

    // Stops any current playback but starts nothing; the new url is only played on the next
    // resume().
    fun setDataSource(url: String){
        this.url = url
        loading.gone()
        playerStarted = false
        txVodPlayer.stopPlay(false)
    }

    fun resume(){
        // When no url has been set, resume returns here and leaves the play button as it is.
        this.url?: return
        if(playerStarted){
            txVodPlayer.resume()
            Log.d("VIDEO", "resume")
        }else{
            txVodPlayer.startPlay(this.url)
            playerStarted = true
            Log.d("VIDEO", "startPlay:$url")
        }
        btnPlay.gone()
    }

    // Shows the play button even when nothing is playing, so it can serve as the initial "paused"
    // state.
    fun pause(){
        Log.d("VIDEO", "pause")
        btnPlay.visible()
        txVodPlayer.pause()
    }

    fun stop(){
        Log.d("VIDEO", "stop")
        txVodPlayer.stopPlay(false)
    }

    // Only destroys the render view; PreviewVideoView calls stop() first.
    fun release(){
        Log.d("VIDEO", "release")
        txPLayerView.onDestroy()
    }
}
