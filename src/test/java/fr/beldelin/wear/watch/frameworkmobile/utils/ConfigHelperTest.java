/*
 * Checks that ConfigHelper answers every callback given to init while a remote-config fetch is
 * still pending. Two callbacks are registered back to back on the shared instance, the phone runs
 * for six seconds, and both must have been called.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

import fr.beldelin.wear.watch.frameworkmobile.PhoneTests;
import fr.beldelin.wear.watch.racing.PhoneTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(PhoneTestRunner.class)
public class ConfigHelperTest {

    /** Two screens asking for the remote config while its fetch is pending both get an answer. */
    @Test
    public void everyScreenAskingDuringAPendingFetchIsAnswered() {
        Set<String> answered = new HashSet<>();
        ConfigHelper.getInstance().init(success -> answered.add("first"));
        ConfigHelper.getInstance().init(success -> answered.add("second"));
        PhoneTests.run(Duration.ofSeconds(6));
        assertEquals(Set.of("first", "second"), answered);
    }
}
