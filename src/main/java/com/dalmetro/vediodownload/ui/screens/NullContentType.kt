package com.dalmetro.vediodownload.ui.screens

// Default content type: every item has none.
internal object NullContentType : (Any?) -> Any? { override fun invoke(input: Any?): Any? = null }
