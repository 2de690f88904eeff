/*
 * Declares an empty view model whose behaviour comes only from BaseViewModel.
 */
package im.weshine.gamebox.ui.viewmodel

import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel

class SplashViewModel : BaseViewModel()
