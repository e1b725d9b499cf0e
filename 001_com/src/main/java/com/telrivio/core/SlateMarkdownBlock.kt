package com.telrivio.core

/**
 * A classified line of a SLATE Markdown note body, used for display.
 */
sealed class SlateMarkdownBlock {
    data class Heading(val level: Int, val text: String) : SlateMarkdownBlock()
    data class Bullet(val text: String, val indent: Int) : SlateMarkdownBlock()
    data class Ordered(val number: String, val text: String, val indent: Int) :
        SlateMarkdownBlock()

    data class Checkbox(val checked: Boolean, val text: String) : SlateMarkdownBlock()
    /**
     * Divider and Blank carry no content, so each is a single shared instance matched by identity.
     */
    object Divider : SlateMarkdownBlock()
    data class Paragraph(val text: String) : SlateMarkdownBlock()
    object Blank : SlateMarkdownBlock()
}
