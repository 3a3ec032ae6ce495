package com.evrovia.allpointsrewards.model

/**
 * Property names are the JSON keys as written.
 */
class ConsumerFeedbackPostBody(
        val EntityId: String,
        val FeedbackQuestionAnswers: Array<FeedbackQuestionAnswer>,
        val FeedbackFormType: String,
        val AppRetailerId: String?,
        val AppVersion: String?,
        val DeviceId: String?,
        val Latitude: String?,
        val LoginId: String?,
        val Longitude: String?,
        val Miles: String?,
        val ModelNumber: String?,
        val OSVersion: String?,
        val OSType: String?
)
