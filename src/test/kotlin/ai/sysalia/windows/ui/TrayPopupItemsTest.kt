/*
 * Checks which tray popup items appear for each sign-in, toggle and update state, that each item
 * calls its own callback, and how the popup height is worked out from rows and dividers.
 */
package ai.sysalia.windows.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TrayPopupItemsTest {
    /**
     * Each callback appends its name here, so the click order can be compared with the label
     * order.
     */
    private val clicks = mutableListOf<String>()

    private fun items(signedIn: Boolean, hud: Boolean = true, bar: Boolean = true, update: Boolean = false) = trayPopupItems(
        signedIn, hud, bar, update,
        { clicks += "update" }, { clicks += "overview" }, { clicks += "slate" }, { clicks += "dictionary" },
        { clicks += "settings" }, { clicks += "account" }, { clicks += "hud" }, { clicks += "bar" },
        { clicks += "signOut" }, { clicks += "quit" },
    )

    @Test
    fun signedOutOffersOnlyQuitPlusAReadyUpdate() {
        // A signed-out user sees only Quit.
        assertEquals(listOf("Quit Sysalia"), items(signedIn = false).map { it.label })
        val withUpdate = items(signedIn = false, update = true)
        // A ready update is listed first, ahead of Quit.
        assertEquals(listOf("Restart to update", "Quit Sysalia"), withUpdate.map { it.label })
        withUpdate.forEach { it.onClick() }
        assertEquals(listOf("update", "quit"), clicks)
    }

    @Test
    fun signedInListsSectionsTogglesSignOutAndQuitWiredInOrder() {
        val list = items(signedIn = true, hud = true, bar = false, update = true)
        assertEquals(
            listOf(
                "Restart to update", "Overview", "Slate", "Dictionary", "Settings", "Account",
                "Hide HUD", "Show command bar", "Sign out", "Quit Sysalia",
            ),
            list.map { it.label },
        )
        // Clicking every item in label order must fire the callbacks in the same order, which
        // shows each label is wired to its own action.
        list.forEach { it.onClick() }
        assertEquals(listOf("update", "overview", "slate", "dictionary", "settings", "account", "hud", "bar", "signOut", "quit"), clicks)
        assertEquals(listOf("Show HUD", "Hide command bar"), items(signedIn = true, hud = false, bar = true).map { it.label }.filter { "HUD" in it || "command" in it })
    }

    @Test
    fun popupHeightCountsRowsAndDividers() {
        val list = items(signedIn = true, update = true)
        // 10 rows of 36, 4 dividers of 9, 6 padding top and bottom.
        assertEquals(12 + 10 * 36 + 4 * 9, trayPopupHeight(list))
        // Signed out there is one row and no divider: 12 of padding plus 36.
        assertEquals(12 + 36, trayPopupHeight(items(signedIn = false)))
    }
}
