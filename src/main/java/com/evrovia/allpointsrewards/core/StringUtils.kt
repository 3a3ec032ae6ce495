package com.evrovia.allpointsrewards.core

/** Case-insensitive comparison. Returns true if a and b are equal ignoring case; false when a is null. */
fun equalsIgnoreCase(a: String?, b: String?): Boolean =
    a?.equals(b, ignoreCase = true) ?: false

@JvmName("equalsIgnoreCaseInfix") infix fun String?.equalsIgnoreCase(b: String?): Boolean = equalsIgnoreCase(this, b)
