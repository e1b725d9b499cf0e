package com.telrivio.core

import java.io.IOException

/**
 * Being an IOException, it reaches IOException handlers. The message carries all three values.
 */
class LiveCapacityExceededException(reserved: Long, requested: Long, available: Long) :
    IOException("live storage capacity exceeded: reserved=$reserved requested=$requested available=$available")
