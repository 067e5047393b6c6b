/*
 * Maps a list index to the key the wrapped function gives that item.
 */
package com.norvetro.nrlcaroutemap

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
