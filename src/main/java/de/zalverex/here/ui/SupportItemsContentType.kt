package de.zalverex.here.ui

// Default content type for support list items: none.
private object SupportItemsContentType : (Any?) -> Any? {
    /**
     * Returning null gives every support item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
