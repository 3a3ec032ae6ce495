/*
 * One sidebar entry parsed from JSON; every field defaults to an empty string.
 */
package com.evrovia.allpointsrewards.core.config

open class SidebarLink(val label: String = "", val url: String = "", val target: String = "", val icon: String = "")
