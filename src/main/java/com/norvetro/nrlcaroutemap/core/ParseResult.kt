package com.norvetro.nrlcaroutemap.core

/**
 * Results are treated as invalid if any issues exist.
 */
data class ParseResult(val doc: PortableMap?, val issues: List<ValidationIssue>) {
    /**
     * Any issue makes the result not ok, even with a document present.
     */
    val ok: Boolean get() = doc != null && issues.isEmpty()
}
