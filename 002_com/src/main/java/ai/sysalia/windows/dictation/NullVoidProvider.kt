/*
 * Supplier that takes no arguments and always returns null as Void.
 */
package ai.sysalia.windows.dictation

private object NullVoidProvider : () -> Void? {
    override fun invoke(): Void? = null
}
