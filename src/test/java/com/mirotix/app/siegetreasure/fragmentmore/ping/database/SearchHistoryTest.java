/*
 * Checks the ping host history store on the test application. Lookups match whole names only, and
 * an empty filter lists every record, newest first. A filter text narrows the list, and records
 * can be deleted one at a time or all at once.
 */
package com.mirotix.app.siegetreasure.fragmentmore.ping.database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Test
    public void recordsAreFoundByNameAndDeletedOneOrAll() {
        SearchHistory history = new SearchHistory(RuntimeEnvironment.getApplication());
        assertFalse(history.hasRecord("127.0.0.1"));
        history.addRecord("127.0.0.1");
        // A name with an apostrophe checks that a quote, in a stored value or in a query, is
        // handled as plain text.
        history.addRecord("it's.example");
        history.addRecord("192.168.1.1");

        assertTrue(history.hasRecord("127.0.0.1"));
        assertTrue(history.hasRecord("it's.example"));
        // A prefix of a stored name does not count as a match.
        assertFalse(history.hasRecord("127.0.0"));
        // Newest first: the list comes back in the reverse of the insert order.
        assertEquals(Arrays.asList("192.168.1.1", "it's.example", "127.0.0.1"), history.queryRecords(""));
        assertEquals(Collections.singletonList("it's.example"), history.queryRecords("'s"));

        history.deleteRecord("it's.example");
        assertEquals(Arrays.asList("192.168.1.1", "127.0.0.1"), history.queryRecords(""));
        history.deleteAllRecords();
        assertEquals(Collections.<String>emptyList(), history.queryRecords(""));
    }
}
