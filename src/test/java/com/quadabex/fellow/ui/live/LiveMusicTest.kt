/*
 * Runs a host's background-music flow end to end: device songs are uploaded, found in the shared
 * list and by search, added, played through the mixer, and a sound effect is fired. DeviceMedia is
 * registered under the media store authority before the room opens, so the app's audio queries
 * land in its in-memory table. Each child activity is built by hand from the intent the screen
 * before it started, and a pick reaches the add page only through receiveResult, because
 * activities built this way do not pass results to each other.
 */
package com.quadabex.fellow.ui.live

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.quadabex.fellow.manager.CacheManager
import com.quadabex.fellow.ui.live.music.AddMusicActivity
import com.quadabex.fellow.ui.live.music.MusicListFragment
import com.quadabex.fellow.ui.live.music.SearchMusicActivity
import com.quadabex.fellow.ui.live.music.UploadMusicActivity
import com.quadabex.taowo.R
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The device's media store: audio rows in a table, as the media provider keeps them. */
class DeviceMedia : ContentProvider() {
    /**
     * SQLiteDatabase.create(null) opens an in-memory database that lives as long as this provider;
     * the columns follow the media store's audio columns.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, duration INTEGER, _data TEXT, album_id INTEGER, title_key TEXT)")
    }

    override fun onCreate() = true
    /**
     * Every query ignores the URI and runs against the one audio table, passing projection,
     * selection, arguments and sort order through unchanged.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("audio", projection, selection, args, null, null, sort)
    /**
     * Returns the given URI with the new row id appended; insert yields -1 when it fails, and that
     * would end up in the URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, db.insert("audio", null, values).toString())
    override fun getType(uri: Uri): String? = null
    /**
     * Deleting and updating change nothing and report zero rows.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The host's background music: songs of the device uploaded, listed, searched, added and played, and the sound effects. */
@RunWith(RobolectricTestRunner::class)
class LiveMusicTest {
    private val host = LiveUser.create("主播", verified = true)

    @After
    fun leave() = leaveRooms()

    /** A song file on the device and its row in the media store. */
    private fun deviceSong(media: DeviceMedia, title: String, seconds: Int) {
        // Each file gets 4096 bytes whose values shift with the song's length in seconds, so the
        // three files differ in content; its path in the app's files dir is what _data stores.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "$title.mp3").apply { writeBytes(ByteArray(4096) { (it + seconds).toByte() }) }
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            // Duration is stored in milliseconds: 200 s becomes 200000, and the 10-second song
            // becomes 10000.
            put("title", title); put("artist", "歌手"); put("duration", seconds * 1000); put("_data", file.path); put("title_key", title)
        })
    }

    /** Taps the row showing [text] within this view, as the user would. */
    private fun View.tapText(text: String) {
        // first() throws if no TextView shows exactly this text; the climb then stops at the first
        // ancestor with a click listener, or at the root if none has one, and that view is
        // clicked.
        var v = findAll { it is TextView && it.text.toString() == text }.first()
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * Another name for hasText, so the waits below read as what a list shows.
     */
    private fun View.shows(text: String) = hasText(text)

    @Test
    fun songsOfTheDeviceAreUploadedSearchedAddedAndPlayedWithTheEffects() {
        // The provider has to be in place before the room opens, so the upload page's query finds
        // the three rows.
        val media = Robolectric.setupContentProvider(DeviceMedia::class.java, MediaStore.AUTHORITY)
        deviceSong(media, "夜曲", 200)
        deviceSong(media, "晴天", 260)
        deviceSong(media, "铃声", 10)
        // Write-storage permission is granted so reading the device's songs is not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val screen = openRoom(host, host.startLive(), host = true)
        screen.findViewById<View>(R.id.btnMusic).performClick()
        idle()
        screen.inDialogs<View>(R.id.btn_add_music).performClick()
        val add = Robolectric.buildActivity(AddMusicActivity::class.java, shadowOf(screen).nextStartedActivity).setup()

        // the device's songs long enough for music, each uploaded with a tap
        add.get().findViewById<View>(R.id.btnTitleRight).performClick()
        val upload = Robolectric.buildActivity(UploadMusicActivity::class.java, shadowOf(add.get()).nextStartedActivity).setup()
        val uploads = upload.get().findViewById<View>(R.id.recyclerView)
        waitFor { uploads.shows("夜曲") && uploads.shows("晴天") }
        // The 10-second song is left out of the list, while the 200- and 260-second songs are
        // listed.
        assertTrue(!uploads.shows("铃声"))
        uploads.tapText("夜曲")
        // A tapped song leaves the upload list once it is uploaded, so its disappearance marks the
        // upload as done.
        waitFor { !uploads.shows("夜曲") }
        uploads.tapText("晴天")
        waitFor { !uploads.shows("晴天") }
        // Both activities are taken through the rest of their lifecycle before a new
        // AddMusicActivity is built, so the shared list below is loaded anew.
        upload.pause().stop().destroy()
        add.pause().stop().destroy()

        // the shared list and the search find them
        val again = Robolectric.buildActivity(AddMusicActivity::class.java, Intent(screen, AddMusicActivity::class.java)).setup().get()
        val shared = again.supportFragmentManager.fragments.filterIsInstance<MusicListFragment>().single().requireView()
        waitFor { shared.shows("夜曲") && shared.shows("晴天") && shared.shows("主播分享") }
        // Opens search from the add page, picks [song] found by [keyword], checks that [other] is
        // not among the results, and hands the pick back to the add page as a result.
        fun search(keyword: String, song: String, other: String) {
            again.findViewById<View>(R.id.tv_search).performClick()
            val searching = shadowOf(again).nextStartedActivity
            val search = Robolectric.buildActivity(SearchMusicActivity::class.java, searching).setup().get()
            // onEditorAction with the search action stands for pressing search on the keyboard.
            search.findViewById<EditText>(R.id.et_keyword).apply { setText(keyword) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            val found = search.findViewById<View>(R.id.recyclerView)
            waitFor { found.shows(song) }
            assertTrue(!found.shows(other))
            found.tapText(song)
            // The add button stays disabled until a song is picked.
            waitFor { search.findViewById<View>(R.id.btn_add_music).isEnabled }
            search.findViewById<View>(R.id.btn_add_music).performClick()
            // The result is delivered by hand; without this call the add page would never see the
            // pick.
            shadowOf(again).receiveResult(searching, Activity.RESULT_OK, shadowOf(search).resultIntent)
        }
        // a second search's pick takes the place of the first one's, which is no longer counted
        search("晴", "晴天", "夜曲")
        search("夜", "夜曲", "晴天")
        waitFor { again.findViewById<TextView>(R.id.tv_add_song_count).text == "已添加：1首(共1首)" }
        // Tapping the first search's song in the shared list adds it again, so the count goes from
        // 1 of 1 to 2 of 2.
        shared.tapText("晴天")
        waitFor { again.findViewById<TextView>(R.id.tv_add_song_count).text == "已添加：2首(共2首)" }
        again.findViewById<View>(R.id.btn_add_music).performClick()
        // Confirming saves the picks to CacheManager, which must hold exactly these two names.
        assertEquals(setOf("夜曲", "晴天"), CacheManager.getSongs().map { it.name }.toSet())

        // the player lists them and plays one through the voice engine
        screen.dismissAllViewDialogs()
        idle()
        screen.findViewById<View>(R.id.btnMusic).performClick()
        idle()
        screen.inDialogs<View>(R.id.recyclerView).tapText("夜曲")
        // The mixer's current song and playing state show that the tap started playback.
        assertEquals("夜曲", LiveCenter.audioMixingMgr.playingMusic?.name)
        assertTrue(LiveCenter.audioMixingMgr.isPlaying())

        // a sound effect plays from the app's assets
        screen.dismissAllViewDialogs()
        idle()
        screen.findViewById<View>(R.id.btnEffect).performClick()
        idle()
        screen.inDialogs<View>(R.id.recyclerView).tapText("大笑")
        // An engine is created only to read its effects; entry 1 must hold the asset path that the
        // laugh effect was played from.
        val engine = RtcEngine.create(RuntimeEnvironment.getApplication(), "", object : IRtcEngineEventHandler() {})
        assertEquals("/assets/dub_laugh.mp3", engine.effects[1])
    }
}
