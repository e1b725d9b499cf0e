/*
 * Names the overlay's three alignment choices: Center, End and Start.
 */
package ai.sysalia.windows.ui

enum class OverlayAlign { Center, End, Start }
