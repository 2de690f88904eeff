package im.weshine.gamebox.model

/**
 * Answer of /v1.0/extension/gamelist; nothing reads its fields.
 */
class HomeGameBean
