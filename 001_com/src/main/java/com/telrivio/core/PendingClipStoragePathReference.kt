package com.telrivio.core

import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Exposes storagePath as a property reference; any other receiver type fails the cast.
 */
private object PendingClipStoragePathReference :
    PropertyReference1Impl(PendingClipStorageCleanup::class.java, "storagePath", "getStoragePath()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as PendingClipStorageCleanup).storagePath
    }
}
