package com.evrovia.allpointsrewards.model

/**
 * Reply to the log-out request; its content is not read.
 */
class ConsumerLoggedOutResponse
