/*
 * Routes a take can take; wire is the text printed in log lines.
 */
package com.telrivio.core

enum class TakeRoute(
    val wire: String,
) {
    SONIOX("soniox"),
    GROQ("groq"),
}
