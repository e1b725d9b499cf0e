package com.telrivio.core

/**
 * An identity conflict is reported apart from a failed write.
 */
internal enum class DurableClipLocalAdoption { COMMITTED, IDENTITY_CONFLICT, PERSISTENCE_FAILED }
