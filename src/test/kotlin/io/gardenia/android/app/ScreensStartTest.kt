/*
 * Starts the key, import, latest-subscription and logs screens one after another from a reset
 * state. It checks that each shows its own layout, waiting where a view depends on data loaded
 * after start.
 */
package io.gardenia.android.app

import android.view.View
import io.gardenia.android.app.subscription.ui.importscreen.ImportActivity
import io.gardenia.android.app.subscription.ui.logs.LogsActivity
import io.gardenia.android.app.subscription.ui.main.SubscriptionMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensStartTest {

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = closeScreens()

    @Test
    fun eachActivityStartsWithItsLayout() {
        val key = startScreen(MainVpnActivity::class.java).get()
        waitUntil("key screen") { key.findViewById<View>(R.id.b_connect)?.isShown == true }
        // With no tunnel, the disconnect button is GONE, not merely hidden.
        assertEquals(View.GONE, key.findViewById<View>(R.id.b_disconnect).visibility)

        // The clipboard button shows at once, while the empty state appears only after the empty
        // list has loaded.
        val import = startScreen(ImportActivity::class.java).get()
        assertTrue(import.findViewById<View>(R.id.buttonAddFromClipboard).isShown)
        waitUntil("import empty state") { import.findViewById<View>(R.id.emptyStateView).isShown }

        val latest = startScreen(SubscriptionMainActivity::class.java).get()
        waitUntil("latest subscription empty text") { latest.findViewById<View>(R.id.textEmptyState).isShown }

        val logs = startScreen(LogsActivity::class.java).get()
        assertTrue(logs.findViewById<View>(R.id.logsRecyclerView).isShown)
    }
}
