/*
 * Suspends until the given deferred completes and returns its result untyped.
 */
package com.telrivio.core

import kotlinx.coroutines.Deferred

private suspend fun awaitDetached(detached: Deferred<*>): Any? = detached.await()
