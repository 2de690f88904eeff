package im.weshine.gamebox.model

/**
 * One page of /v1.0/game/albumgamelist: the games and the paging state for the next request.
 */
data class GameListBean(val pagination: PaginationBean = PaginationBean(), val list: List<ListBean> = emptyList()) {

    /**
     * offset is the value to send for the next page. Both default to 0 when pagination is missing.
     */
    data class PaginationBean(val offset: Int = 0, val totalPage: Int = 0)

    data class ListBean(val name: String = "", val desc: String = "", val tags: String = "", val img_path: String = "",
                        val target: TargetBean = TargetBean()) {
        data class TargetBean(val id: String = "", val operationType: String = "", val islogin: Int = 0)
    }
}
