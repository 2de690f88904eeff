/*
 * Entry screen that, on creation, either drops a duplicate launcher instance or sets its layout
 * and hands off straight to MainActivity, finishing itself. restore lets another activity wipe its
 * task and start over from here, and the resume/pause hooks report the screen to Umeng analytics
 * as one page.
 */
package im.weshine.gamebox.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.umeng.analytics.MobclickAgent

import im.weshine.gamebox.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts this screen at the root of a fresh task, with CLEAR_TASK removing every activity
         * already in it, then finishes restoreAct explicitly.
         */
        fun restore(restoreAct: Activity) {
            val intent = Intent(restoreAct, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            restoreAct.startActivity(intent)
            restoreAct.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launcher tap on an already running task only brings it forward
        if (!isTaskRoot) {
            val intent = intent
            if (intent != null) {
                val action = intent.action
                // Only an intent that is both MAIN and LAUNCHER counts as that tap; any other
                // intent reaching a non-root instance goes on to the normal start.
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                    finish()
                    return
                }
            }
        }
        setContentView(getLayoutId())
        initData()
    }


    fun initView() {

    }

    /**
     * Opens MainActivity and finishes in the same onCreate, so this screen does not stay in the
     * back stack.
     */
    fun initData() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun launch() {
        CoroutineScope(Dispatchers.Main).launch {
            delay(2000)
            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            finish()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd and onPause in onPause, so each visible stretch is reported as one
        // SplashScreen page session.
        MobclickAgent.onPageStart("SplashScreen")
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("SplashScreen")
        MobclickAgent.onPause(this)
    }

    fun getLayoutId(): Int {
        return R.layout.activity_splash
    }
}
