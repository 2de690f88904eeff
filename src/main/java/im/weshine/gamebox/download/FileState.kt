package im.weshine.gamebox.download

/**
 * What a game's download button shows and does next. Kept with the download's record
 * (Progress.extra1), so the button comes back as it was after a restart.
 */
enum class FileState {
    /**
     * extra1 is Serializable, and Java serialization keeps an enum by name, so renaming a constant
     * strands states already stored.
     */
    UNKNOWN, INIT, DOWNLOADING, PAUSE, PACKAGE, UPDATING, FINISH
}
