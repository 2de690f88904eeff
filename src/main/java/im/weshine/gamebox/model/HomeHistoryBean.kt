package im.weshine.gamebox.model

/**
 * One entry of /v1.0/sdw/historylist; nothing reads its fields.
 */
class HomeHistoryBean
