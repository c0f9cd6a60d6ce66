/*
 * Unit tests for ChatHistoryState and ChatRefreshCoalescer covering stale tickets after a scope
 * reset, cursor checks on older pages, gap opening, backfill limits and closing, ordering between
 * overlapping answers, the pending-refresh flag, and source selection in Message.fromWire. Helpers
 * build a shared scope, pages whose message ids double as their second value, and a state already
 * opened with one page.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sellalor.wekuaichatnative.ChatHistoryState.Message;
import com.sellalor.wekuaichatnative.ChatHistoryState.Page;
import com.sellalor.wekuaichatnative.ChatHistoryState.RequestKind;
import com.sellalor.wekuaichatnative.ChatHistoryState.RequestTicket;
import com.sellalor.wekuaichatnative.ChatHistoryState.Scope;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ChatRulesTest {
    static final Scope SCOPE = new Scope("https://h", 1, "slot", 3, "alice", 1);

    static Page page(boolean hasMore, Long next, long... ids) {
        List<Message> messages = new ArrayList<>();
        for (long id : ids) messages.add(new Message(id, id, "m" + id, "text", "received"));
        return new Page(messages, hasMore, next);
    }

    /**
     * Resets to SCOPE and applies an initial page marked hasMore, with the first id as the next
     * cursor, so a later beginOlder asks for messages before that id.
     */
    static ChatHistoryState opened(long... ids) {
        ChatHistoryState state = new ChatHistoryState();
        state.reset(SCOPE);
        state.apply(state.beginInitial(20), page(true, ids[0], ids), null);
        return state;
    }

    @Test
    public void aTicketFromBeforeAResetChangesNothing() {
        ChatHistoryState state = new ChatHistoryState();
        state.reset(SCOPE);
        RequestTicket stale = state.beginInitial(20);
        // This scope differs from SCOPE only in its last value, which is enough to make the
        // earlier ticket stale.
        state.reset(new Scope("https://h", 1, "slot", 3, "alice", 2));
        assertTrue(state.apply(stale, page(false, null, 1, 2), null).ignored);
        assertTrue(state.snapshot().messages.isEmpty());
    }

    @Test
    public void anOlderCursorThatDoesNotMoveBackStopsPaging() {
        ChatHistoryState state = opened(100, 101);
        RequestTicket older = state.beginOlder(20);
        assertEquals(Long.valueOf(100), older.beforeId);
        // The answer's next cursor is still 100, the same as the request's beforeId, so it is
        // flagged as a protocol error and further older and gap requests are refused.
        assertTrue(state.apply(older, page(true, 100L, 90), null).protocolError);
        assertTrue(state.snapshot().protocolError);
        assertNull(state.beginOlder(20));
        assertNull(state.beginGapBackfill(20));
    }

    @Test
    public void aRefreshWithoutOverlapOpensAGapThatBackfillsAtMostThreeTimes() {
        ChatHistoryState state = opened(10, 11);
        state.apply(state.beginRefresh(20), page(false, null, 50, 51), null);
        for (int attempt = 0; attempt < 3; attempt++) {
            // Although 500 is requested, each gap ticket carries a page size of 60 and starts
            // before 50, the oldest id of the refreshed page.
            RequestTicket gap = state.beginGapBackfill(500);
            assertEquals(Long.valueOf(50), gap.beforeId);
            assertEquals(60, gap.pageSize);
            state.fail(gap);
        }
        assertNull(state.beginGapBackfill(20));

        ChatHistoryState closing = opened(10, 11);
        closing.apply(closing.beginRefresh(20), page(false, null, 50, 51), null);
        // This backfill page holds 11, which is already present, so the gap closes and the list
        // ends as 10, 11, 12, 50 and 51.
        closing.apply(closing.beginGapBackfill(20), page(false, null, 11, 12), null);
        assertNull("an overlapping page closes the gap", closing.beginGapBackfill(20));
        assertEquals(5, closing.snapshot().messages.size());
    }

    @Test
    public void aLaterIssuedPageWinsWhateverOrderTheAnswersArriveIn() {
        ChatHistoryState state = opened(10, 11);
        RequestTicket older = state.beginOlder(20);
        RequestTicket refresh = state.beginRefresh(20);
        assertNull("a refresh cannot start twice", state.beginRefresh(20));
        List<Message> edited = new ArrayList<>();
        edited.add(new Message(10, 10, "edited", "text", "received"));
        state.apply(refresh, new Page(edited, false, null), null);
        // The older answer arrives last and repeats id 10, yet the edited text from the
        // later-issued refresh stays at position 1, after 9.
        state.apply(older, page(false, null, 9, 10), null);
        assertEquals("edited", state.snapshot().messages.get(1).content);
        assertEquals(3, state.snapshot().messages.size());
    }

    @Test
    public void onlyARefreshConsumesThePendingFlag() {
        ChatRefreshCoalescer coalescer = new ChatRefreshCoalescer();
        coalescer.markPending();
        assertFalse(coalescer.consumeIfRefresh(RequestKind.OLDER));
        assertTrue(coalescer.consumeIfRefresh(RequestKind.REFRESH));
        // The refresh already consumed the flag, so nothing is left for resume; the next lines
        // show that reset also clears a fresh mark.
        assertFalse(coalescer.takePendingForResume());
        coalescer.markPending();
        coalescer.reset();
        assertFalse(coalescer.takePendingForResume());
    }

    @Test
    public void wireMessagesTakeTheRootSourceOnlyWithExactlyOneBinding() {
        Message one = Message.fromWire(1, 1, "c", "", "image", "received", null, 0, "slot-a", 3, 1);
        assertEquals("slot-a", one.sourceSlotKey);
        assertTrue(one.hasUsableSource());
        // The same root source with 2 as the last argument leaves no usable source, while an
        // explicit source of slot-b and 4 keeps binding id 4 even when the last argument is -1.
        assertFalse(Message.fromWire(1, 1, "c", "", "image", "received", null, 0, "slot-a", 3, 2).hasUsableSource());
        Message explicit = Message.fromWire(1, 1, "c", "", "image", "received", "slot-b", 4, "slot-a", 3, -1);
        assertEquals(4, explicit.sourceBindingId);
    }
}
