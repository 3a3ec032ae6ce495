/*
 * Adds a fragment with no container, tagged with its canonical class name, the tag
 * CatalogRewardDetailFragment looks up.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

internal fun <A : Fragment>AppCompatActivity.addFragment(fragment: A) {
    supportFragmentManager.beginTransaction().add(fragment, fragment.javaClass.canonicalName).commit()
}
