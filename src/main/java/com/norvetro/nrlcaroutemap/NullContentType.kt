package com.norvetro.nrlcaroutemap

// Default content type: every item maps to null.
object NullContentType : Function1<Any?, Any?> {
    /**
     * Returning null for every item puts all items in one type.
     */
    override fun invoke(item: Any?): Any? = null
}
