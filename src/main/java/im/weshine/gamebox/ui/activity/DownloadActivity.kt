/*
 * Screen that only shows activity_download; initData and initView do nothing.
 */
package im.weshine.gamebox.ui.activity

import im.weshine.gamebox.R
import im.weshine.kkbase.base.BaseActivity

class DownloadActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_download

    override fun initData() {
    }

    override fun initView() {
    }
}
