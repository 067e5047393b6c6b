/*
 * Trace states, stored by name and parsed back with valueOf.
 */
package com.norvetro.nrlcaroutemap

enum class TraceStatus { ACTIVE, STOPPED, INTERRUPTED }
