/*
 * Accepts a comment only when every character is a letter, digit, whitespace or listed punctuation
 * mark; null is rejected.
 */
package com.evrovia.allpointsrewards.view.feedback

import java.util.regex.Pattern

class CommentValidator {
	private val commentPattern: Pattern = Pattern.compile("^[a-zA-Z0-9.,;!?'\":@#\$%^&*()\\-_+=\\s]*$")

	fun isValidComment(comment: String?): Boolean = comment != null && commentPattern.matcher(comment).matches()

	companion object Companion
}
