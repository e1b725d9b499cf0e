/*
 * Identity text transform: returns the dictated text unchanged and ignores the destination
 * context.
 */
package ai.sysalia.windows.dictation

import com.telrivio.core.DestinationContext

private class TextPassthrough : suspend (String, DestinationContext) -> String {
    override suspend fun invoke(text: String, context: DestinationContext): String = text
}
