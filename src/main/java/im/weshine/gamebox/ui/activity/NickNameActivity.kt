/*
 * Shows the nickname passed in the "nick" extra in an editable field and, on the save action,
 * sends a non-empty name through NickNameViewModel.fixName. When the view model's data emits, the
 * new nickname goes back to the caller as RESULT_OK with the "nick" extra and the screen closes.
 */
package im.weshine.gamebox.ui.activity

import android.content.Intent
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import im.weshine.gamebox.R
import im.weshine.gamebox.ui.viewmodel.NickNameViewModel
import im.weshine.kkbase.base.BaseActivity
import im.weshine.kkbase.util.toast
import kotlinx.android.synthetic.main.activity_nick_name.*

/**
 *@desc 昵称修改页
 */

class NickNameActivity : BaseActivity() {

    val viewModel by lazy { ViewModelProviders.of(this).get(NickNameViewModel::class.java) }

    override fun initData() {

        val nick = intent.getStringExtra("nick")

        nickEdt.setText(nick)
    }

    override fun initView() {

        titleLayout.setMore("保存") {

            // Only a completely empty field is rejected, so a name made only of spaces is still
            // sent.
            if (nickEdt.text.toString() != "") {
                viewModel.fixName(nickEdt.text.toString()) {
                    toast(it)
                    finish()
                }
            } else {
                toast("昵称不能为空")
            }
        }

        clearImg.setOnClickListener {
            nickEdt.setText("")
        }

        // ProfileActivity reads the "nick" extra set here in its onActivityResult.
        viewModel.data.observe(this, Observer {
            val intent = Intent()
            intent.putExtra("nick", it.nickname)
            setResult(RESULT_OK, intent)
            finish()
        })

    }

    override fun getLayoutId() = R.layout.activity_nick_name
}
