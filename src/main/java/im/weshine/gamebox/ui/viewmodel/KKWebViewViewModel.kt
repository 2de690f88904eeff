/*
 * A view model that adds nothing of its own to BaseViewModel.
 */
package im.weshine.gamebox.ui.viewmodel

import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel

class KKWebViewViewModel : BaseViewModel()
