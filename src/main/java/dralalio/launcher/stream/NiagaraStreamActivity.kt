/*
 * Hosts a stream screen whose swipe-to-refresh gesture asks its StreamModel to reload the post
 * ids.
 */
package dralalio.launcher.stream

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class NiagaraStreamActivity : AppCompatActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, which
     * onRefresh would hit.
     */
    private lateinit var streamModel: StreamModel
    override fun onRefresh() {
        streamModel.refreshPostIds()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Creating this activity always fails.
        check(false)
    }
}
