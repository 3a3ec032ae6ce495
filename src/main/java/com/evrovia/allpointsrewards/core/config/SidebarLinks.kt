/*
 * Wrapper that Gson fills from the links field of the stored sidebar JSON.
 */
package com.evrovia.allpointsrewards.core.config

open class SidebarLinks(val links: List<SidebarLink>)
