package com.telrivio.core

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Exposes takeId as a property reference; any other receiver type fails the cast.
 */
private object PendingClipTakeIdReference :
    PropertyReference1Impl(PendingClipStorageCleanup::class.java, "takeId", "getTakeId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as PendingClipStorageCleanup).takeId
    }
}
