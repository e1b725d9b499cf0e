package ai.sysalia.windows.app

/**
 * This internal class declares no constructor parameters, members or behaviour.
 */
internal class SysaliaApplicationClass
