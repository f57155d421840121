package io.github.dallevio.openview.ui.home

// Items have no content type unless one is given.
internal val DefaultContentType: (item: Any?) -> Any? = { null }
