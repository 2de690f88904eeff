/*
 * Holds no state or calls of its own beyond what BaseViewModel gives it.
 */
package im.weshine.gamebox.ui.viewmodel

import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel

class MessageViewModel : BaseViewModel() {
}
