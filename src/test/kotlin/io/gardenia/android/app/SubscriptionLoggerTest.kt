/*
 * Checks that SubscriptionLogger keeps only the newest entries and how it renders errors.
 */
package io.gardenia.android.app

import io.gardenia.android.app.subscription.logging.SubscriptionLogger
import org.junit.Assert.assertEquals
import org.junit.Test

class SubscriptionLoggerTest {

    @Test
    fun keepsTheNewestEntriesAndDescribesErrors() {
        // With room for three and four entries logged, "one" is dropped; ids keep counting, so the
        // entries left are 2 to 4. An error's details are its exception's class and message, and a
        // blank message leaves the class alone. Info entries have null details.
        val logger = SubscriptionLogger(maxEntries = 3)
        logger.logInfo("one")
        logger.logError("two", IllegalStateException("bad"))
        logger.logError("three", RuntimeException(" "))
        logger.logInfo("four")
        assertEquals(
            listOf(
                "2 ERROR two java.lang.IllegalStateException: bad",
                "3 ERROR three java.lang.RuntimeException",
                "4 INFO four null"
            ),
            logger.entries.value.map { "${it.id} ${it.level} ${it.message} ${it.details}" }
        )
    }
}
