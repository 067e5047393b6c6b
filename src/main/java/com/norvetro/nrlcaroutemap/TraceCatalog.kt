/*
 * Holds the readable traces together with the ids of checkpoints that failed to load.
 */
package com.norvetro.nrlcaroutemap

data class TraceCatalog(val traces: List<RecordedTrace>, val damaged: List<String>)
