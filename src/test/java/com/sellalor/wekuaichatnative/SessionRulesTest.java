/*
 * Unit-tests session rules on the plain JVM: each login installs a scope that retires earlier
 * ones, stale snapshots neither commit nor start tasks, the startup check is claimed once, and
 * account ids are accepted only in canonical form.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class SessionRulesTest {
    @Test
    public void aNewLoginOrA401RetiresEveryEarlierScope() {
        AuthScopeState auth = new AuthScopeState();
        AccountScope first = auth.install("https://h", 1, "t1");
        AccountScope second = auth.install("https://h", 1, "t2");
        assertFalse(auth.isCurrent(first));
        assertFalse("a late 401 of an old session keeps the new token", auth.acceptAuthenticated401(first));
        assertEquals("t2", auth.token());
        // A 401 on the current scope clears the token and leaves no scope current.
        assertTrue(auth.acceptAuthenticated401(second));
        assertEquals("", auth.token());
        assertFalse(auth.isCurrent(second));
    }

    @Test
    public void aStaleSnapshotNeitherCommitsNorStartsWork() {
        AuthScopeState auth = new AuthScopeState();
        AuthSnapshot old = new AuthSnapshot(auth.install("https://h", 1, "t1"), "t1");
        AuthSnapshot current = new AuthSnapshot(auth.install("https://h", 1, "t2"), "t2");
        // The gate runs a commit only when its check finds the snapshot's scope current; the
        // counter shows the stale commit never ran.
        AuthCommitGate gate = new AuthCommitGate(new Object(), snapshot -> auth.isCurrent(snapshot.scope));
        AtomicInteger commits = new AtomicInteger();
        assertFalse(gate.commitIfCurrent(old, () -> commits.incrementAndGet() > 0));
        assertTrue(gate.commitIfCurrent(current, () -> commits.incrementAndGet() > 0));
        assertEquals(1, commits.get());

        AsyncTaskAdmission admission = new AsyncTaskAdmission(Thread::new);
        // With no snapshot, admission returns null rather than a task.
        assertNull(admission.authenticated(null, () -> { }));
        assertTrue(admission.authenticated(current, () -> { }) != null);
    }

    @Test
    public void startupGateOpensOnce() {
        StartupGate gate = new StartupGate();
        assertTrue(gate.claim());
        assertFalse(gate.claim());
        assertFalse(gate.isPending());
    }

    @Test
    public void accountIdsMustBeCanonicalAndJsSafe() {
        assertEquals(42L, AccountIdentity.canonicalLong("42"));
        assertEquals(42L, AccountIdentity.canonicalLong(42));
        // 0 marks a refused id: a leading zero, 2^53 (past the largest integer JavaScript holds
        // exactly), a negative value and a double are all refused.
        assertEquals(0L, AccountIdentity.canonicalLong("042"));
        assertEquals(0L, AccountIdentity.canonicalLong("9007199254740992"));
        assertEquals(0L, AccountIdentity.canonicalLong(-1L));
        assertEquals(0L, AccountIdentity.canonicalLong(4.0));
    }
}
