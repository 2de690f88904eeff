/*
 * Walks from the personal tab to the profile screen and the nickname editor, checking that a new
 * name is saved on the server and shown on return, and that an empty name is refused. The editor's
 * result is carried back by hand: the test peeks at the editor's intent before open takes it off
 * the queue, then feeds the finished editor's result code and intent to the profile screen with
 * receiveResult.
 */
package im.weshine.gamebox

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import im.weshine.gamebox.PersonalTest.Companion.open
import im.weshine.gamebox.PersonalTest.Companion.personalTab
import im.weshine.gamebox.net.RetrofitClient
import im.weshine.gamebox.ui.activity.AvatarActivity
import im.weshine.gamebox.ui.activity.NickNameActivity
import im.weshine.gamebox.ui.activity.ProfileActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before
    fun reset() = TestApp.reset()

    @After
    fun finish() = TestApp.finish()

    /**
     * Presses the title bar's third child, so this depends on that layout's child order.
     */
    private fun NickNameActivity.save() = (findViewById<ViewGroup>(R.id.titleLayout)).getChildAt(2).performClick()

    @Test
    fun profileFromPersonalTabAndNicknameChange() {
        TestApp.login("13912000003")
        val main = personalTab()
        main.findViewById<View>(R.id.nickNameTv).performClick()
        val profile = open(main, ProfileActivity::class.java)
        TestApp.idleUntil("the profile") { TestApp.shownTexts(profile).any { it.startsWith("玩家") } }
        val nick = TestApp.shownTexts(profile).first { it.startsWith("玩家") }
        assertTrue(TestApp.shownTexts(profile).containsAll(listOf("女", "中国", "这个人很懒，什么都没写")))

        profile.findViewById<View>(R.id.nickLayout).performClick()
        // peek leaves the intent queued for open to consume; this copy is the request
        // receiveResult answers.
        val nickIntent = shadowOf(profile).peekNextStartedActivity()
        val nickName = open(profile, NickNameActivity::class.java)
        assertEquals(nick, nickName.findViewById<EditText>(R.id.nickEdt).text.toString())
        nickName.findViewById<EditText>(R.id.nickEdt).setText("新昵称")
        nickName.save()
        TestApp.idleUntil("the saved name") { nickName.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(nickName).resultCode)
        // Reads the name back through the API, so the check covers the server copy and not just
        // what the screen shows.
        assertEquals("新昵称", runBlocking { RetrofitClient.api.getProfile().data.nickname })
        shadowOf(profile).receiveResult(nickIntent, Activity.RESULT_OK, shadowOf(nickName).resultIntent)
        assertTrue("新昵称" in TestApp.shownTexts(profile))

        profile.findViewById<View>(R.id.avatarImg).performClick()
        assertTrue("头像" in TestApp.shownTexts(open(profile, AvatarActivity::class.java)))
    }

    @Test
    fun clearedNameIsNotSaved() {
        TestApp.login("13912000003")
        // Builds the editor directly with a "nick" extra, skipping the profile screen.
        val intent = android.content.Intent().putExtra("nick", "玩家")
        val nickName = TestApp.build(NickNameActivity::class.java, intent).setup().get()
        nickName.findViewById<View>(R.id.clearImg).performClick()
        assertEquals("", nickName.findViewById<EditText>(R.id.nickEdt).text.toString())
        nickName.save()
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast())
        // A refused save leaves the editor open.
        assertFalse(nickName.isFinishing)
    }
}
