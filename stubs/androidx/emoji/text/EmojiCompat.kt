// Stand-in for androidx.emoji (androidx.emoji.text.EmojiCompat), not served: only the members this
// app calls. The platform draws emoji itself, so the text is returned as it is.
package androidx.emoji.text

class EmojiCompat private constructor() {

    fun process(charSequence: CharSequence): CharSequence = charSequence

    companion object {
        private val instance = EmojiCompat()

        @JvmStatic
        fun get(): EmojiCompat = instance
    }
}
