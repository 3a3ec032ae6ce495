/*
 * Holds one answer to a feedback question, with every value nullable; Gson reads and writes the
 * capitalized property names as they stand.
 */
package com.evrovia.allpointsrewards.model

data class FeedbackQuestionAnswer(
    val Comments: String?,
    val OptionIds: String?,
    val QuestionId: String?
)
