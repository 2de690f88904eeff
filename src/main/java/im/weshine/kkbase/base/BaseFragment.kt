/*
 * Base fragment whose subclasses supply a layout id and two setup steps. onCreateView inflates the
 * layout, and onViewCreated then runs initData followed by initView.
 */
package im.weshine.kkbase.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {

    protected abstract fun getLayoutId(): Int
    protected abstract fun initData()
    protected abstract fun initView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs once the view exists (requireView, viewLifecycleOwner); initData before initView as
        // in BaseActivity.
        initData()
        initView()
    }
}
