/*
 * Keeps the merged message list for one chat window, keyed by message id and bound to a Scope.
 * Callers reset to a scope, take a RequestTicket from a begin method, fetch, then hand the ticket
 * back to apply or fail. A ticket counts only while its scope equals the current one and its
 * sequence is still the in-flight one for its kind, so responses arriving after a reset or a newer
 * request of the same kind are ignored. REFRESH pages that touch no known id open a gap that GAP
 * requests backfill, and every ApplyResult carries a freshly sorted Snapshot.
 */
package com.sellalor.wekuaichatnative;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Version-gated, scope-bound chat-window state. */
final class ChatHistoryState {
    /**
     * Returned instead of a count when the binding list can't be used; being neither 0 nor 1, it
     * keeps Message.fromWire from applying the root default.
     */
    static final int UNKNOWN_BINDING_INVENTORY = -1;

    /**
     * Counts distinct positive ids whose status is exactly "bound"; ids {5, 5, 7, 0} with statuses
     * {bound, bound, unbound, bound} give 1, since 5 repeats, 7 isn't bound and 0 isn't positive.
     */
    static int activeWechatBindingCount(int[] ids, String[] statuses, boolean inventoryAvailable) {
        if (!inventoryAvailable) return UNKNOWN_BINDING_INVENTORY;
        if (ids == null || statuses == null || ids.length != statuses.length) return UNKNOWN_BINDING_INVENTORY;
        HashSet<Integer> active = new HashSet<>();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] > 0 && "bound".equals(statuses[i])) active.add(ids[i]);
        }
        return active.size();
    }

    /**
     * Names the conversation a ticket was issued for; fields may be null because equals uses
     * Objects.equals, and a change in any of the six, such as a new conversationGeneration, makes
     * older tickets inactive.
     */
    static final class Scope {
        final String hostIdentity;
        final long tokenGeneration;
        final String slotKey;
        final int bindingId;
        final String contactId;
        final long conversationGeneration;

        Scope(String hostIdentity, long tokenGeneration, String slotKey,
              int bindingId, String contactId, long conversationGeneration) {
            this.hostIdentity = hostIdentity;
            this.tokenGeneration = tokenGeneration;
            this.slotKey = slotKey;
            this.bindingId = bindingId;
            this.contactId = contactId;
            this.conversationGeneration = conversationGeneration;
        }

        @Override public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Scope)) return false;
            Scope scope = (Scope) other;
            return tokenGeneration == scope.tokenGeneration
                    && bindingId == scope.bindingId
                    && conversationGeneration == scope.conversationGeneration
                    && Objects.equals(hostIdentity, scope.hostIdentity)
                    && Objects.equals(slotKey, scope.slotKey)
                    && Objects.equals(contactId, scope.contactId);
        }

        @Override public int hashCode() {
            return Objects.hash(hostIdentity, tokenGeneration, slotKey, bindingId,
                    contactId, conversationGeneration);
        }
    }

    /**
     * Each kind allows one request in flight, so an INITIAL and a REFRESH may overlap but two
     * REFRESH requests may not.
     */
    enum RequestKind { INITIAL, OLDER, REFRESH, GAP }

    /**
     * sequence comes from one counter shared by all kinds, so it both identifies the active
     * request and orders which response last wrote a message.
     */
    static final class RequestTicket {
        final Scope scope;
        final long sequence;
        final RequestKind kind;
        final Long beforeId;
        final int pageSize;

        RequestTicket(Scope scope, long sequence, RequestKind kind,
                      Long beforeId, int pageSize) {
            this.scope = scope;
            this.sequence = sequence;
            this.kind = kind;
            this.beforeId = beforeId;
            this.pageSize = pageSize;
        }
    }

    static final class Message {
        final long id;
        final long timestamp;
        final String content;
        final String mediaPath;
        final String mediaType;
        final String messageType;
        final String sourceSlotKey;
        final int sourceBindingId;
        final boolean explicitSource;

        /**
         * content doubles as mediaPath here, and messages from the two shorter constructors have
         * no source, so hasUsableSource is false for them.
         */
        Message(long id, long timestamp, String content,
                String mediaType, String messageType) {
            this(id, timestamp, content, content, mediaType, messageType, "", 0, false);
        }

        Message(long id, long timestamp, String content, String mediaPath,
                String mediaType, String messageType) {
            this(id, timestamp, content, mediaPath, mediaType, messageType, "", 0, false);
        }

        Message(long id, long timestamp, String content, String mediaPath,
                String mediaType, String messageType, String sourceSlotKey,
                int sourceBindingId, boolean explicitSource) {
            this.id = id;
            this.timestamp = timestamp;
            this.content = content;
            this.mediaPath = mediaPath;
            this.mediaType = mediaType;
            this.messageType = messageType;
            this.sourceSlotKey = sourceSlotKey == null ? "" : sourceSlotKey;
            this.sourceBindingId = sourceBindingId;
            this.explicitSource = explicitSource;
        }

        /**
         * explicit needs a positive source binding and a non-blank slot key. With source (null,
         * 0), root ("a", 4) and one active binding, the message stores "a"/4 with explicitSource
         * false. With a count of 2 or UNKNOWN_BINDING_INVENTORY it keeps "" and 0.
         */
        static Message fromWire(long id, long timestamp, String content, String mediaPath,
                String mediaType, String messageType, String sourceSlotKey,
                int sourceBindingId, String rootSlotKey, int rootBindingId,
                int activeWechatBindingCount) {
            boolean explicit = sourceBindingId > 0
                    && sourceSlotKey != null && !sourceSlotKey.trim().isEmpty();
            // Without an explicit source, the root context is used only when exactly one binding is active.
            boolean legacyDefault = !explicit
                    && activeWechatBindingCount == 1
                    && rootBindingId > 0
                    && rootSlotKey != null && !rootSlotKey.trim().isEmpty();
            return new Message(id, timestamp, content, mediaPath, mediaType, messageType,
                    explicit ? sourceSlotKey : (legacyDefault ? rootSlotKey : ""),
                    explicit ? sourceBindingId : (legacyDefault ? rootBindingId : 0),
                    explicit);
        }

        /**
         * True for explicit and root-defaulted messages alike; only explicitSource tells them
         * apart.
         */
        boolean hasUsableSource() { return sourceBindingId > 0 && !sourceSlotKey.isEmpty(); }
    }

    /**
     * A null list becomes empty; nextBeforeId is the cursor apply checks and keeps for the next
     * OLDER request.
     */
    static final class Page {
        final List<Message> messages;
        final boolean hasMore;
        final Long nextBeforeId;

        Page(List<Message> messages, boolean hasMore, Long nextBeforeId) {
            this.messages = messages != null ? messages : Collections.emptyList();
            this.hasMore = hasMore;
            this.nextBeforeId = nextBeforeId;
        }
    }

    /**
     * Passed through apply unchanged; nearBottom decides whether a REFRESH follows the bottom or
     * counts new messages for a notice.
     */
    static final class ViewportAnchor {
        final long messageId;
        final int offsetPx;
        final boolean nearBottom;

        ViewportAnchor(long messageId, int offsetPx, boolean nearBottom) {
            this.messageId = messageId;
            this.offsetPx = offsetPx;
            this.nearBottom = nearBottom;
        }
    }

    enum ScrollIntent { FOLLOW_BOTTOM, RESTORE_ANCHOR, KEEP }

    static final class Snapshot {
        final Scope scope;
        final List<Message> messages;
        final boolean hasMore;
        final Long nextBeforeId;
        final boolean protocolError;
        final int newMessageNoticeCount;

        Snapshot(Scope scope, List<Message> messages, boolean hasMore,
                 Long nextBeforeId, boolean protocolError, int newMessageNoticeCount) {
            this.scope = scope;
            this.messages = messages;
            this.hasMore = hasMore;
            this.nextBeforeId = nextBeforeId;
            this.protocolError = protocolError;
            this.newMessageNoticeCount = newMessageNoticeCount;
        }
    }

    /**
     * A stale ticket sets ignored, a rejected page sets protocolError, fail() sets neither, and
     * newMessageCount is non-zero only for an accepted REFRESH.
     */
    static final class ApplyResult {
        final boolean accepted;
        final boolean ignored;
        final boolean protocolError;
        final ScrollIntent scrollIntent;
        final ViewportAnchor anchor;
        final int newMessageCount;
        final Snapshot snapshot;

        ApplyResult(boolean accepted, boolean ignored, boolean protocolError,
                    ScrollIntent scrollIntent, ViewportAnchor anchor,
                    int newMessageCount, Snapshot snapshot) {
            this.accepted = accepted;
            this.ignored = ignored;
            this.protocolError = protocolError;
            this.scrollIntent = scrollIntent;
            this.anchor = anchor;
            this.newMessageCount = newMessageCount;
            this.snapshot = snapshot;
        }
    }

    /**
     * sequence is the ticket that last wrote this message, so late responses from older requests
     * can't overwrite newer data.
     */
    private static final class VersionedMessage {
        final Message message;
        final long sequence;

        VersionedMessage(Message message, long sequence) {
            this.message = message;
            this.sequence = sequence;
        }
    }

    /**
     * Null until the first reset, and every begin method returns null while it is.
     */
    private Scope scope;
    private final Map<Long, VersionedMessage> byId = new HashMap<>();
    /**
     * Never reset, so tickets issued after a reset carry higher sequences than any earlier one.
     */
    private long nextSequence;
    private final EnumMap<RequestKind, Long> inFlight = new EnumMap<>(RequestKind.class);
    private boolean hasMore;
    private Long nextBeforeId;
    private boolean protocolError;
    private int newMessageNoticeCount;
    /**
     * Cursor below which a refresh left unseen messages; gapAttempts counts GAP requests begun
     * since the cursor was last set by a refresh.
     */
    private Long gapBeforeId;
    private int gapAttempts;

    /**
     * Clearing inFlight makes every outstanding ticket inactive, even when the new scope equals
     * the old one.
     */
    synchronized void reset(Scope nextScope) {
        scope = nextScope;
        byId.clear();
        inFlight.clear();
        hasMore = false;
        nextBeforeId = null;
        protocolError = false;
        newMessageNoticeCount = 0;
        gapBeforeId = null;
        gapAttempts = 0;
    }

    synchronized RequestTicket beginInitial(int pageSize) {
        return begin(RequestKind.INITIAL, null, pageSize);
    }

    synchronized RequestTicket beginRefresh(int pageSize) {
        return begin(RequestKind.REFRESH, null, pageSize);
    }

    /**
     * Needs a cursor from an earlier INITIAL or OLDER page and no protocol error; only reset or an
     * accepted INITIAL page clears that flag.
     */
    synchronized RequestTicket beginOlder(int pageSize) {
        if (protocolError || !hasMore || nextBeforeId == null) return null;
        return begin(RequestKind.OLDER, nextBeforeId, pageSize);
    }

    /**
     * At most three GAP requests per cursor run, each asking for at most 60 messages, so a
     * pageSize of 100 becomes 60.
     */
    synchronized RequestTicket beginGapBackfill(int pageSize) {
        if (scope == null || protocolError || pageSize < 1
                || gapBeforeId == null || gapAttempts >= 3
                || inFlight.containsKey(RequestKind.GAP)) return null;
        // Counted before begin, which can't refuse once the checks above pass, so a GAP that later
        // fails still uses up an attempt.
        gapAttempts++;
        return begin(RequestKind.GAP, gapBeforeId, Math.min(pageSize, 60));
    }

    /**
     * Pre-increment makes the first ticket 1; a kind already in flight gets null rather than
     * replacing its ticket.
     */
    private RequestTicket begin(RequestKind kind, Long beforeId, int pageSize) {
        if (scope == null || pageSize < 1 || inFlight.containsKey(kind)) return null;
        long sequence = ++nextSequence;
        inFlight.put(kind, sequence);
        return new RequestTicket(scope, sequence, kind, beforeId, pageSize);
    }

    synchronized ApplyResult apply(RequestTicket ticket, Page page, ViewportAnchor anchor) {
        // Stale, null or unknown tickets change nothing and return ignored with the current
        // snapshot.
        if (!isActive(ticket)) return result(false, true, false, ScrollIntent.KEEP, anchor, 0);
        // Cleared before validation, so a rejected page still frees this kind for a retry.
        inFlight.remove(ticket.kind);
        // Null entries or ids of zero or less fail the whole page before anything is merged.
        if (!validMessages(page)) return failProtocol(anchor);
        // An OLDER page that claims more must give a positive cursor strictly below the one
        // requested: with beforeId 500, 450 passes but 500 fails, so paging always moves to older
        // ids.
        if (ticket.kind == RequestKind.OLDER
                && page.hasMore
                && (page.nextBeforeId == null || page.nextBeforeId <= 0
                    || ticket.beforeId == null || page.nextBeforeId >= ticket.beforeId)) {
            return failProtocol(anchor);
        }
        // INITIAL has no cursor to compare against, so only positivity is checked; REFRESH and GAP
        // cursors aren't checked.
        if (ticket.kind == RequestKind.INITIAL
                && page.hasMore
                && (page.nextBeforeId == null || page.nextBeforeId <= 0)) {
            return failProtocol(anchor);
        }

        // Captured before merging, since a refresh into an empty window can't reveal a gap.
        boolean hadMessages = !byId.isEmpty();
        int added = 0;
        boolean overlapsExisting = false;
        long pageMinimum = Long.MAX_VALUE;
        for (Message message : page.messages) {
            if (byId.containsKey(message.id)) overlapsExisting = true;
            pageMinimum = Math.min(pageMinimum, message.id);
        }
        // A refresh sharing no id with a non-empty window may have skipped messages: with ids
        // 1..50 known and a refresh returning 80..99, gapBeforeId becomes 80 and attempts restart
        // at 0.
        if (ticket.kind == RequestKind.REFRESH && hadMessages
                && !page.messages.isEmpty() && !overlapsExisting) {
            gapBeforeId = pageMinimum;
            gapAttempts = 0;
        }
        // An existing id is replaced only by a ticket at least as new as the one that stored it;
        // if id 10 came from ticket 7, a late ticket-5 page keeps the ticket-7 copy.
        for (Message message : page.messages) {
            VersionedMessage existing = byId.get(message.id);
            if (existing == null) {
                byId.put(message.id, new VersionedMessage(message, ticket.sequence));
                added++;
            } else if (ticket.sequence >= existing.sequence) {
                byId.put(message.id, new VersionedMessage(message, ticket.sequence));
            }
        }
        // Uses overlapsExisting as measured before the merge. An overlap or empty page closes the
        // gap. A page reaching lower, such as 60..79 for cursor 80, moves the cursor to 60 without
        // resetting attempts. A page that doesn't go lower uses up the attempts.
        if (ticket.kind == RequestKind.GAP) {
            if (overlapsExisting || page.messages.isEmpty()) {
                gapBeforeId = null;
                gapAttempts = 0;
            } else if (pageMinimum < ticket.beforeId) {
                gapBeforeId = pageMinimum;
            } else {
                gapAttempts = 3;
            }
        }
        ScrollIntent intent;
        // INITIAL merges into existing entries rather than clearing them, and it is the only page
        // kind that clears a protocol error.
        if (ticket.kind == RequestKind.INITIAL) {
            hasMore = page.hasMore;
            nextBeforeId = page.hasMore ? page.nextBeforeId : null;
            protocolError = false;
            newMessageNoticeCount = 0;
            intent = ScrollIntent.FOLLOW_BOTTOM;
        } else if (ticket.kind == RequestKind.OLDER) {
            hasMore = page.hasMore;
            nextBeforeId = page.hasMore ? page.nextBeforeId : null;
            intent = ScrollIntent.RESTORE_ANCHOR;
        } else if (ticket.kind == RequestKind.GAP) {
            intent = ScrollIntent.RESTORE_ANCHOR;
        } else if (anchor != null && !anchor.nearBottom) {
            newMessageNoticeCount += added;
            intent = ScrollIntent.RESTORE_ANCHOR;
        } else {
            newMessageNoticeCount = 0;
            intent = ScrollIntent.FOLLOW_BOTTOM;
        }
        return result(true, false, false, intent, anchor,
                ticket.kind == RequestKind.REFRESH ? added : 0);
    }

    /**
     * Frees the kind without touching cursors or messages; a GAP attempt stays counted.
     */
    synchronized ApplyResult fail(RequestTicket ticket) {
        if (!isActive(ticket)) return result(false, true, false, ScrollIntent.KEEP, null, 0);
        inFlight.remove(ticket.kind);
        return result(false, false, false, ScrollIntent.KEEP, null, 0);
    }

    /**
     * Needs no ticket and only clears the counter, telling the view to jump to the bottom.
     */
    synchronized ApplyResult consumeNewMessageNotice() {
        newMessageNoticeCount = 0;
        return result(true, false, false, ScrollIntent.FOLLOW_BOTTOM, null, 0);
    }

    synchronized Snapshot snapshot() {
        ArrayList<Message> messages = new ArrayList<>();
        for (VersionedMessage entry : byId.values()) messages.add(entry.message);
        // Orders by timestamp, then id on ties, so messages 9 and 4 with equal timestamps show as
        // 4 then 9.
        messages.sort((first, second) -> {
            int byTime = Long.compare(first.timestamp, second.timestamp);
            return byTime != 0 ? byTime : Long.compare(first.id, second.id);
        });
        return new Snapshot(scope, Collections.unmodifiableList(messages), hasMore,
                nextBeforeId, protocolError, newMessageNoticeCount);
    }

    /**
     * Objects.equals covers a kind with nothing in flight, where the map gives null and never
     * matches the boxed sequence.
     */
    private boolean isActive(RequestTicket ticket) {
        return ticket != null && scope != null && scope.equals(ticket.scope)
                && Objects.equals(inFlight.get(ticket.kind), ticket.sequence);
    }

    private boolean validMessages(Page page) {
        if (page == null || page.messages == null) return false;
        for (Message message : page.messages) if (message == null || message.id <= 0) return false;
        return true;
    }

    /**
     * Blocks OLDER and GAP requests until reset or an accepted INITIAL page, since both of their
     * begin methods refuse while protocolError is set.
     */
    private ApplyResult failProtocol(ViewportAnchor anchor) {
        protocolError = true;
        hasMore = false;
        nextBeforeId = null;
        return result(false, false, true, ScrollIntent.KEEP, anchor, 0);
    }

    /**
     * Each result builds a new snapshot, so ignored and failed results still show the current
     * window.
     */
    private ApplyResult result(boolean accepted, boolean ignored, boolean protocolFailure,
                               ScrollIntent intent, ViewportAnchor anchor, int added) {
        return new ApplyResult(accepted, ignored, protocolFailure, intent, anchor, added, snapshot());
    }
}
