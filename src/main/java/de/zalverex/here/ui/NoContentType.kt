package de.zalverex.here.ui

// Default content type for lazy list items: none.
class NoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
