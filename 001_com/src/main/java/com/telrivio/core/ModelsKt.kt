@file:JvmName("ModelsKt")

package com.telrivio.core

/**
 * Wall-clock time in seconds; for example, 1500 ms gives 1.5. It can jump when the system clock
 * changes.
 */
fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0
