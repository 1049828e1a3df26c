/*
 * Hosts a bottom navigation bar that swaps one of four lazily created, cached fragments into the
 * main_fragment container, with a banner ad loaded at start. Selecting a tab stores its index, 0
 * to 3, in the shared pageNumber and calls setFrag. onResume calls setFrag again with that same
 * index, so the last chosen tab is shown again whenever the activity returns to the foreground.
 */
package com.mitalia.blackpink_mv

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    /**
     * Each page fragment is created by setFrag the first time its tab is shown, then reused, so a
     * tab keeps the same instance for the life of this activity.
     */
    var frag1: FragmentMusicVideo? = null
    var frag2: FragmentMusicTv? = null
    var frag3: FragmentFancam? = null
    var frag4: FragmentFavorite? = null
    private var ft: FragmentTransaction? = null

    /**
     * Records the last position passed to replaceFragment.
     */
    var mPosition = 0

    private lateinit var bottomNavigationView: BottomNavigationView

    lateinit var mAdView : AdView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        Log.d("seo", "MainActivity onCreate()")

        supportActionBar?.hide()

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this) {}

        mAdView = findViewById(R.id.adView)
        // A default request with no extra targeting, which the ad view starts loading right away.
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        // Resets the shared page to the first tab on every creation, so the onResume that follows
        // shows that tab and not an index left in the companion by an earlier instance.
        pageNumber = 0

        bottomNavigationView = findViewById(R.id.bottom_navigation)
        bottomNavigationView.setOnNavigationItemSelectedListener(
            object : BottomNavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    when (item.itemId) {
                        R.id.action_recent -> {
                            pageNumber = 0
                            setFrag(pageNumber)
                        }
                        R.id.action_time -> {
                            pageNumber = 1
                            setFrag(pageNumber)
                        }
                        R.id.action_singer -> {
                            pageNumber = 2
                            setFrag(pageNumber)
                        }
                        R.id.action_favorite -> {
                            pageNumber = 3
                            setFrag(pageNumber)
                        }
                    }
                    // Returning true for every item, including unmatched ids, marks the tapped
                    // item as selected.
                    return true
                }
            })
    }

    /**
     * Each of the four state setters enables or disables one menu item. They must run after
     * onCreate, because bottomNavigationView is lateinit and throws if it is read before it is
     * assigned.
     */
    fun setNavigationRecentButtonState(isEnabled: Boolean) {
        val actionRecent = bottomNavigationView.menu.findItem(R.id.action_recent)
        actionRecent.isEnabled = isEnabled
    }

    fun setNavigationTimeButtonState(isEnabled: Boolean) {
        val actionTime = bottomNavigationView.menu.findItem(R.id.action_time)
        actionTime.isEnabled = isEnabled
    }

    fun setNavigationFanCamButtonState(isEnabled: Boolean) {
        val actionSinger = bottomNavigationView.menu.findItem(R.id.action_singer)
        actionSinger.isEnabled = isEnabled
    }

    fun setNavigationFavoriteButtonState(isEnabled: Boolean) {
        val actionFavorite = bottomNavigationView.menu.findItem(R.id.action_favorite)
        actionFavorite.isEnabled = isEnabled
    }

    companion object {
        /**
         * Kept in the companion, so the selected page index outlives this instance and is shared
         * by every MainActivity. setFrag acts only on the values 0 to 3.
         */
        var pageNumber = 0
    }

    /**
     * Starts a new transaction in ft, records position and, unless isResume is true, adds the
     * transaction to the back stack before committing it.
     */
    fun replaceFragment(position: Int, isResume: Boolean) {
        ft = supportFragmentManager.beginTransaction()
        mPosition = position
        if (!isResume) {
            ft?.addToBackStack(null)
        }
        ft?.commit()
    }

    override fun onResume() {
        super.onResume()

        Log.d("seo", "MainActivity onResume()")

        // Shows again the page chosen last. Any index outside 0 to 3 leaves the container as it
        // is.
        when (pageNumber) {
            0 -> setFrag(pageNumber)
            1 -> setFrag(pageNumber)
            2 -> setFrag(pageNumber)
            3 -> setFrag(pageNumber)
        }

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Builds one transaction that replaces the main_fragment content with the fragment for index
     * n, creating that fragment if needed, then commits it. ft is overwritten on each call.
     */
    private fun setFrag(n: Int) {
        ft = supportFragmentManager.beginTransaction()
        when (n) {
            0 -> {
                if (frag1 == null) {
                    frag1 = FragmentMusicVideo()
                }

                val fm = supportFragmentManager
                // When the second page's fragment exists but is not currently added, one back
                // stack entry is popped before the first page is shown.
                if(frag2 != null) {
                    if (!frag2!!.isAdded) {
                        fm.popBackStack()
                    }
                }

                // Only pages 0 and 1 set the open transition, while pages 2 and 3 replace the
                // content without one.
                ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

                ft?.replace(R.id.main_fragment, frag1!!)
            }
            1 -> {
                if (frag2 == null) {
                    frag2 = FragmentMusicTv()
                }

                ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                ft?.replace(R.id.main_fragment, frag2!!)
            }
            2 -> {
                if (frag3 == null) {
                    frag3 = FragmentFancam()
                }
                ft?.replace(R.id.main_fragment, frag3!!)
            }
            3 -> {
                if (frag4 == null) {
                    frag4 = FragmentFavorite()
                }
                ft?.replace(R.id.main_fragment, frag4!!)
            }
        }
        ft?.commit()
    }
}
