package com.telrivio.core

enum class TakeRecoveryPolicy { HISTORY_OR_COPY, LIVE_SINK_ONLY }
