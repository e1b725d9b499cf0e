package com.telrivio.core

// Trust level of a hint.
enum class HintTrust { high, provisional }
