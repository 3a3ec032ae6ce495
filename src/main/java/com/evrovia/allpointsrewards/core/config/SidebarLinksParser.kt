/*
 * Turns stored sidebar-link JSON into an Option, returning an empty Option for blank or
 * whitespace-only text instead of passing it to Gson.
 */
package com.evrovia.allpointsrewards.core.config

import io.reactivex.functions.Function
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

object SidebarLinksParser: Function<String, Option<SidebarLinks>> {

    override fun apply(it: String): Option<SidebarLinks> {
        return if (it.isNotBlank()) Option(AllPointRewardsApplication.instance.gson.fromJson(it, SidebarLinks::class.java))
        else Option.none()
    }
}
