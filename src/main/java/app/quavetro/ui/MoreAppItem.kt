/*
 * Fields start empty or false and, since their property setters are private, change only through
 * the four set methods, so an item is filled in step by step after it is built.
 */
package app.quavetro.ui

/**
 * One entry of the more-apps grid. image is a drawable name when the item is local (read from the
 * bundled offline list), else the URL of its icon.
 */
class MoreAppItem {
    var title = ""
        private set
    var image = ""
        private set
    var playStoreUrl = ""
        private set
    var isLocal = false
        private set

    fun setTitle(value: String) { title = value }

    fun setImage(value: String) { image = value }

    fun setPlayStore(value: String) { playStoreUrl = value }

    fun setOffline(value: Boolean) { isLocal = value }
}
