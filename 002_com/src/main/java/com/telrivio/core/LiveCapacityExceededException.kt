package com.telrivio.core

import java.io.IOException

/** Thrown when a reservation would exceed the available live storage capacity. */
class LiveCapacityExceededException(
    reserved: Long,
    requested: Long,
    available: Long,
) : IOException(
    "live storage capacity exceeded: reserved=$reserved requested=$requested available=$available",
)
