package com.telrivio.core

import java.io.IOException

/**
 * Because this extends IOException, handlers catching IOException also catch budget overruns.
 */
class BudgetExceededException(current: Long, requested: Long, budget: Long) :
    IOException("pending audio budget exceeded: current=$current requested=$requested budget=$budget")
