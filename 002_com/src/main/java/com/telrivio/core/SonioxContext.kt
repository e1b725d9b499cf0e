/*
 * Dictionary terms that SonioxConfig sends as the session's context terms.
 */
package com.telrivio.core

data class SonioxContext(val terms: List<String>)
