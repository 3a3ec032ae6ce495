/*
 * Pairs a session id with a token; both are mutable and non-null.
 */
package com.evrovia.allpointsrewards.model.database

class ZiplineInstance(var sessionId: String, var token: String)
