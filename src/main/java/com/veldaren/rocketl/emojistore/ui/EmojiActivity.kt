/*
 * Lists the catalogue in a four-column grid through EmojiAdapter and, on a tap, opens
 * ShareMessengerFragment for the tapped emoji; grid taps and recent-emoji clicks take the same
 * path.
 */
package com.veldaren.rocketl.emojistore.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.veldaren.rocketl.customcontent.sms.share.ShareMessengerFragment
import com.veldaren.rocketl.databinding.FragmentEmojiBinding
import com.veldaren.rocketl.emojistore.EmojiViewModel
import com.veldaren.rocketl.emojistore.model.Emoji
import com.veldaren.rocketl.util.Utils
import java.io.File

/** The emoji store screen a push opens (extras "event_source", "push_id"): the catalogue; a tap opens the emoji's share dialog. */
class EmojiActivity : AppCompatActivity(), EmojiAdapter.OnEmojiAdapterListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The push_id is sent as event data only when the extra is set.
        Utils.trackEvent("messenger_emoji_store_shown", intent.getStringExtra("event_source"), intent.getStringExtra("push_id")?.let { mapOf("push_id" to it) })
        val binding = FragmentEmojiBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        binding.emojiGrid.layoutManager = GridLayoutManager(this, 4)
        binding.emojiGrid.adapter = EmojiAdapter(EmojiViewModel.catalogue(this), this)
    }

    /**
     * Of what the adapter hands over, only the emoji is used: its localPath goes as both
     * "shareUri" and "filePath", and the emoji itself goes under "emoji".
     */
    override fun onEmojiSelected(imageUrl: String?, mime: String?, file: File?, emoji: Emoji) {
        ShareMessengerFragment().apply {
            arguments = Bundle().apply {
                putString("shareUri", emoji.localPath); putString("filePath", emoji.localPath); putParcelable("emoji", emoji)
            }
        }.show(supportFragmentManager, "share")
    }

    /**
     * Recent-emoji clicks open the same share dialog; imageUrl, mime and file are passed on but
     * not read there.
     */
    override fun onRecentEmojiClicked(imageUrl: String?, mime: String?, file: File?, emoji: Emoji) = onEmojiSelected(imageUrl, mime, file, emoji)
}
