package com.norvetro.nrlcaroutemap.core

/**
 * A single validation failure: [path] locates the problem, [reason] is a
 * human-readable explanation.
 */
data class ValidationIssue(val path: String, val reason: String)
