package im.weshine.gamebox.model

/**
 * Answer of /v1.0/extension/extmenu: the menu grid of the personal tab.
 */
data class PersonalGameBean(val menus: List<MenusBean> = emptyList()) {

    /**
     * Missing fields keep these empty defaults.
     */
    data class MenusBean(val name: String = "", val icon: String = "", val target: TargetBean = TargetBean()) {
        /** link is the page opened for the menu. */
        data class TargetBean(val operationType: String = "", val link: String = "", val islogin: Int = 0)
    }
}
