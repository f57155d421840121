/*
 * Declares five fixed home tab values, with ALL declared first.
 */
package io.github.dallevio.openview.ui.home

enum class HomeTab { ALL, PDF, WORD, TEXT, CODE }
