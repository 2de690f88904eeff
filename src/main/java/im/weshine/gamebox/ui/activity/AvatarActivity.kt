/*
 * Screen that only shows activity_avatar; initData and initView do nothing.
 */
package im.weshine.gamebox.ui.activity

import im.weshine.gamebox.R
import im.weshine.kkbase.base.BaseActivity

class AvatarActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_avatar

    override fun initData() {
    }

    override fun initView() {
    }
}
