/*
 * Shows the activity_message layout, with no data loading or view setup.
 */
package im.weshine.gamebox.ui.activity

import im.weshine.gamebox.R
import im.weshine.kkbase.base.BaseActivity

class MessageActivity : BaseActivity() {
    override fun initData() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_message
    }

    override fun initView() {
    }

}
