/*
 * Checks the rule in classify that an answer counts as ACCEPTED or REJECTED only when all six
 * inputs agree with each other, the contract equals CONTRACT and the two ids are equal and
 * non-null. In every other case the answer is UNKNOWN.
 */
package com.sellalor.wekuaichatnative;

import static com.sellalor.wekuaichatnative.SilkDeliveryContract.CONTRACT;
import static com.sellalor.wekuaichatnative.SilkDeliveryContract.Outcome.ACCEPTED;
import static com.sellalor.wekuaichatnative.SilkDeliveryContract.Outcome.REJECTED;
import static com.sellalor.wekuaichatnative.SilkDeliveryContract.Outcome.UNKNOWN;
import static com.sellalor.wekuaichatnative.SilkDeliveryContract.classify;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SilkDeliveryContractTest {
    @Test
    public void onlyTheExpectedContractAndIdCountAsDeliveredOrRefused() {
        // A full agreement gives ACCEPTED: both flags true, the status "accepted", CONTRACT, and
        // matching ids "c1". The rejection case is the same with the first flag false and the
        // status "rejected".
        assertEquals(ACCEPTED, classify(true, true, "accepted", CONTRACT, "c1", "c1"));
        assertEquals(REJECTED, classify(false, true, "rejected", CONTRACT, "c1", "c1"));
        // A single mismatch in the ids, or a different contract name, gives UNKNOWN even when
        // everything else matches. Two null ids do not count as matching.
        assertEquals(UNKNOWN, classify(true, true, "accepted", CONTRACT, "c2", "c1"));
        assertEquals(UNKNOWN, classify(false, true, "rejected", "other_contract", "c1", "c1"));
        assertEquals(UNKNOWN, classify(true, true, "accepted", CONTRACT, null, null));
    }

    @Test
    public void anAnswerThatContradictsItselfStaysUnknown() {
        // When the second flag is false, even a consistent rejection stays UNKNOWN. A status word
        // that disagrees with the first flag also gives UNKNOWN, in either direction.
        assertEquals(UNKNOWN, classify(false, false, "rejected", CONTRACT, "c1", "c1"));
        assertEquals(UNKNOWN, classify(true, true, "rejected", CONTRACT, "c1", "c1"));
        assertEquals(UNKNOWN, classify(false, true, "accepted", CONTRACT, "c1", "c1"));
    }
}
