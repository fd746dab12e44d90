/*
 * Hosts the game's web fragment in full screen. onCreate sets the layout and adds WebFragment
 * under WEB_FRAGMENT_TAG only when no added fragment already has that tag, so a fragment restored
 * after recreation is kept instead of being replaced by a new one. onStart hides the status and
 * navigation bars each time the activity becomes visible.
 */
package com.evmetec.sprunki3.gh

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import com.unity.ci.s

class WebActivity : FragmentActivity() {
    companion object {
        const val WEB_FRAGMENT_TAG = "game_space_web_view"
    }

    override fun onStart() {
        super.onStart()
        hideStatusBarAndNavigationBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        s.r(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        showWebFragment()
    }

    private fun hideStatusBarAndNavigationBar() {
        // Android 10 and lower use the deprecated visibility flags, and newer releases use the
        // insets controller.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                // With the sticky flag, a swipe shows the bars only for a short time before they
                // hide again.
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        } else {
            window.decorView.let {
                // This call returns a nullable controller, and on null the safe-call chain skips
                // both hide calls.
                ViewCompat.getWindowInsetsController(
                    it
                )
            }?.also {
                it.hide(WindowInsetsCompat.Type.statusBars())
            }?.also {
                it.hide(WindowInsetsCompat.Type.navigationBars())
            }
        }
    }

    private fun showWebFragment() {
        val fragment = supportFragmentManager.findFragmentByTag(WEB_FRAGMENT_TAG)
        if (fragment == null || !fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, WebFragment(), WEB_FRAGMENT_TAG)
                .commit()
        }
    }
}
