/*
 * Declares a view model that adds no state or behavior to BaseViewModel.
 */
package im.weshine.gamebox.ui.viewmodel

import im.weshine.gamebox.ui.viewmodel.base.BaseViewModel

class DownloadViewModel:BaseViewModel() {
}
