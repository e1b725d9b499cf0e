package com.telrivio.core

/** Left and right context around a boundary. */
data class BoundaryInfo(val left: String, val right: String)
