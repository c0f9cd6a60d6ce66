/*
 * Keeps, for each message id, the latest immutable ViewState of a chat media item and moves it
 * through LOADING, READY, PLAYING, STOPPED and ERROR under one lock. register checks the stored
 * path against the active Scope and the message's source binding, and start hands out an Operation
 * token. ticket, the kind-specific ready methods, play, stop and fail then change the state only
 * while that token still matches the active scope, the stored operation id and the kind. Switching
 * scope through activate or register stops every item and makes all earlier tokens stale, so late
 * results from old work are refused.
 */
package com.sellalor.wekuaichatnative;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UI-framework-free WeChat media presentation state machine. Views render only
 * immutable states produced here.
 */
final class MediaPresentationReducer {
    /**
     * Accepts only /data/<dir>/user-<account>/binding-<binding>/<name>, with both numbers positive
     * and without leading zeros, and a name that starts with a letter or digit and holds no slash.
     * For example /data/images/user-42/binding-7/a.png gives the groups images, 42 and 7, while a
     * name like ../a or an extra directory level does not match.
     */
    private static final Pattern CANONICAL_PATH = Pattern.compile(
            "^/data/(images|voices|videos|files)/user-([1-9][0-9]*)"
                    + "/binding-([1-9][0-9]*)/([A-Za-z0-9][A-Za-z0-9._-]*)$");

    enum Kind { IMAGE, VOICE, VIDEO, FILE }
    enum Phase { LOADING, READY, PLAYING, STOPPED, ERROR }

    /**
     * Equality covers all eight fields, so bumping tokenGeneration or conversationGeneration alone
     * yields a different scope and, through activate, stops every item, even though isValid
     * ignores both generations.
     */
    static final class Scope {
        final String host;
        final long accountId;
        final long tokenGeneration;
        final String authSessionIdentity;
        final String slot;
        final int binding;
        final String conversation;
        final long conversationGeneration;
        /**
         * Nulls become empty strings, which makes isValid false for those fields.
         */
        Scope(String host, long accountId, long tokenGeneration,
                String authSessionIdentity, String slot, int binding,
                String conversation, long conversationGeneration) {
            this.host = value(host);
            this.accountId = accountId;
            this.tokenGeneration = tokenGeneration;
            this.authSessionIdentity = value(authSessionIdentity);
            this.slot = value(slot);
            this.binding = binding;
            this.conversation = value(conversation);
            this.conversationGeneration = conversationGeneration;
        }

        /**
         * A scope failing this can still be activated by register, but start refuses it and
         * validPath rejects every path under it.
         */
        boolean isValid() {
            return host.startsWith("https://") && accountId > 0
                    && binding > 0 && !authSessionIdentity.isEmpty()
                    && !slot.isEmpty() && !conversation.isEmpty();
        }

        @Override public boolean equals(Object other) {
            if (!(other instanceof Scope)) return false;
            Scope scope = (Scope) other;
            return accountId == scope.accountId
                    && tokenGeneration == scope.tokenGeneration
                    && binding == scope.binding
                    && conversationGeneration == scope.conversationGeneration
                    && Objects.equals(host, scope.host)
                    && Objects.equals(authSessionIdentity, scope.authSessionIdentity)
                    && Objects.equals(slot, scope.slot)
                    && Objects.equals(conversation, scope.conversation);
        }

        @Override public int hashCode() {
            return Objects.hash(host, accountId, tokenGeneration,
                    authSessionIdentity, slot, binding, conversation,
                    conversationGeneration);
        }
    }

    /**
     * The three-argument constructor marks the source as absent, so register falls back to the
     * scope's slot and binding; the five-argument one keeps the given slot and binding even when
     * they are invalid.
     */
    static final class Message {
        final long id;
        final String mediaType;
        final String mediaPath;
        final String sourceSlot;
        final int sourceBinding;
        final boolean sourceProvided;
        Message(long id, String type, String path) {
            this(id, type, path, "", 0, false);
        }
        Message(long id, String type, String path, String slot, int binding) {
            this(id, type, path, slot, binding, true);
        }
        private Message(long id, String type, String path, String slot,
                int binding, boolean hasSource) {
            this.id = id;
            // Lower-cased with Locale.ROOT, so "IMAGE" maps to Kind.IMAGE in kind(); a null type
            // becomes empty and register then throws.
            this.mediaType = value(type).toLowerCase(Locale.ROOT);
            this.mediaPath = value(path);
            this.sourceSlot = value(slot);
            this.sourceBinding = binding;
            this.sourceProvided = hasSource;
        }
    }

    private static final class Source {
        final String slot;
        final int binding;
        Source(String slot, int binding) {
            this.slot = value(slot);
            this.binding = binding;
        }
        boolean isValid() {
            return !slot.isEmpty() && binding > 0;
        }
    }

    /**
     * Every transition stores a new instance. operationId 0 means no operation owns the state,
     * since real ids start at 1. mediaPath is null when registration rejected the path.
     */
    static final class ViewState {
        final long messageId;
        final Kind kind;
        final String mediaPath;
        final Phase phase;
        final String errorText;
        final boolean retryable;
        final boolean canonicalLookupRequired;
        final boolean ticketAccepted;
        final long operationId;
        ViewState(long messageId, Kind kind, String mediaPath, Phase phase,
                String errorText, boolean retryable,
                boolean canonicalLookupRequired, boolean ticketAccepted,
                long operationId) {
            this.messageId = messageId;
            this.kind = kind;
            this.mediaPath = mediaPath;
            this.phase = phase;
            this.errorText = errorText;
            this.retryable = retryable;
            this.canonicalLookupRequired = canonicalLookupRequired;
            this.ticketAccepted = ticketAccepted;
            this.operationId = operationId;
        }
    }

    /**
     * start returns this token, and the reducer accepts results for it only while its scope equals
     * the active one and its operationId and kind equal the stored state's. A newer start, stop,
     * activate or re-register therefore makes it stale.
     */
    static final class Operation {
        final long messageId;
        final long operationId;
        final Scope scope;
        final Kind kind;
        final String sourceSlot;
        final int sourceBinding;
        Operation(long messageId, long operationId, Scope scope, Kind kind,
                String sourceSlot, int sourceBinding) {
            this.messageId = messageId;
            this.operationId = operationId;
            this.scope = scope;
            this.kind = kind;
            this.sourceSlot = sourceSlot;
            this.sourceBinding = sourceBinding;
        }
    }

    private Scope activeScope;
    /**
     * states and sources are keyed by message id and filled together by register; neither map ever
     * removes an entry.
     */
    private final Map<Long, ViewState> states = new HashMap<>();
    private final Map<Long, Source> sources = new HashMap<>();
    /**
     * Grows by one per successful start and is never reset, so a stale token cannot match a later
     * operation's id.
     */
    private long nextOperation = 1;

    /**
     * Re-activating an equal scope is a no-op and keeps playback. Otherwise every state becomes
     * STOPPED with operationId 0 and no accepted ticket, keeping its path and lookup flag. An item
     * whose path was rejected thus sits STOPPED with a null path, which start still refuses.
     */
    synchronized void activate(Scope scope) {
        if (Objects.equals(activeScope, scope)) return;
        activeScope = scope;
        for (Map.Entry<Long, ViewState> entry : states.entrySet()) {
            ViewState old = entry.getValue();
            entry.setValue(state(old.messageId, old.kind, old.mediaPath,
                    Phase.STOPPED, "", false, old.canonicalLookupRequired,
                    false, 0));
        }
    }

    /**
     * Throws before touching any state for a null message, a non-positive id or an unknown media
     * type. Otherwise it switches to the given scope if it differs, records the source and stores
     * STOPPED with the path when validPath accepts it. If validPath rejects it, the state is ERROR
     * with a null path, retryable and awaiting lookup. Registering an id again overwrites both
     * entries and ends any running operation's ownership.
     */
    synchronized ViewState register(Message message, Scope scope) {
        if (message == null || message.id <= 0) {
            throw new IllegalArgumentException("message id must be positive");
        }
        Kind kind = kind(message.mediaType);
        if (activeScope == null || !activeScope.equals(scope)) activate(scope);
        // A null scope gives an empty slot and binding 0, which fails Source.isValid and forces
        // the ERROR branch.
        Source source = message.sourceProvided
                ? new Source(message.sourceSlot, message.sourceBinding)
                : new Source(scope == null ? "" : scope.slot,
                scope == null ? 0 : scope.binding);
        sources.put(message.id, source);
        boolean missing = message.mediaPath.isEmpty();
        // Example: account 42, source binding 7, kind IMAGE. /data/images/user-42/binding-7/a.png
        // passes, while the same path for a VOICE message, or with binding-8, fails.
        boolean canonical = !missing && source.isValid()
                && validPath(message.mediaPath, kind, scope, source.binding);
        ViewState initial = !canonical
                ? state(message.id, kind, null, Phase.ERROR, error(kind), true,
                true, false, 0)
                : state(message.id, kind, message.mediaPath, Phase.STOPPED, "",
                false, false, false, 0);
        states.put(message.id, initial);
        return initial;
    }

    synchronized ViewState state(long messageId) { return states.get(messageId); }

    /**
     * Returns null and changes nothing unless the item has a path, the scope is valid and active,
     * and the source is valid. Otherwise it stores LOADING under a fresh id from any phase,
     * including PLAYING or ERROR, which supersedes any earlier token for this message.
     */
    synchronized Operation start(long messageId, Scope scope) {
        ViewState current = states.get(messageId);
        Source source = sources.get(messageId);
        if (current == null || current.mediaPath == null || scope == null
                || !scope.isValid() || !scope.equals(activeScope)
                || source == null || !source.isValid()) return null;
        long operationId = nextOperation++;
        states.put(messageId, state(messageId, current.kind, current.mediaPath,
                Phase.LOADING, "", false, false, false, operationId));
        return new Operation(messageId, operationId, scope, current.kind,
                source.slot, source.binding);
    }

    /**
     * A status outside 200..299, such as 404 or 302, moves the item to ERROR; a 2xx status goes on
     * to the content-type check. Returns false both for a stale token, with no change, and for a
     * failure.
     */
    synchronized boolean ticket(Operation operation, int status,
            String contentType) {
        ViewState current = current(operation);
        if (current == null || current.phase != Phase.LOADING) return false;
        if (status < 200 || status >= 300) {
            return failCurrent(operation, current);
        }
        return ticket(operation, contentType);
    }

    /**
     * Success marks ticketAccepted while staying in LOADING, which the ready methods require.
     */
    synchronized boolean ticket(Operation operation, String contentType) {
        ViewState current = current(operation);
        if (current == null || current.phase != Phase.LOADING) return false;
        // For example " Image/PNG; charset=binary" becomes "image/png"; a null or blank header
        // becomes empty and is refused for every kind.
        String mime = normalizedMime(contentType);
        boolean typeAllowed = false;
        switch (operation.kind) {
            case IMAGE:
                typeAllowed = mime.startsWith("image/");
                break;
            case VOICE:
                typeAllowed = "audio/wav".equals(mime)
                        || "audio/x-wav".equals(mime);
                break;
            case VIDEO:
                typeAllowed = "video/mp4".equals(mime);
                break;
            default:
                typeAllowed = allowedDocumentMime(mime);
                break;
        }
        if (!typeAllowed) return failCurrent(operation, current);
        states.put(operation.messageId, state(current.messageId, current.kind,
                current.mediaPath, Phase.LOADING, "", false, false, true,
                current.operationId));
        return true;
    }

    /**
     * The operation != null test avoids dereferencing a null token while the argument is built,
     * before ready rejects it; the other ready methods do the same.
     */
    synchronized boolean imageReady(
            Operation operation, boolean completePayload, boolean boundedDecoded) {
        return ready(operation, operation != null && operation.kind == Kind.IMAGE
                && completePayload && boundedDecoded);
    }

    synchronized boolean voiceReady(Operation operation, boolean completePayload,
            boolean validRiff, boolean validPcm) {
        return ready(operation, operation != null && operation.kind == Kind.VOICE
                && completePayload && validRiff
                && validPcm);
    }

    synchronized boolean videoReady(Operation operation, boolean completePayload,
            boolean privateCache, boolean validContainer) {
        return ready(operation, operation != null && operation.kind == Kind.VIDEO
                && completePayload && privateCache
                && validContainer);
    }

    synchronized boolean fileReady(
            Operation operation,
            boolean completePayload,
            boolean privateCache,
            boolean safeType) {
        return ready(
                operation,
                operation != null
                        && operation.kind == Kind.FILE
                        && completePayload
                        && privateCache
                        && safeType);
    }

    /**
     * Images and files never play; they stay READY after loading.
     */
    synchronized boolean play(Operation operation) {
        ViewState current = current(operation);
        if (current == null || (operation.kind != Kind.VOICE
                && operation.kind != Kind.VIDEO)
                || current.phase != Phase.READY) {
            return false;
        }
        states.put(operation.messageId, state(current.messageId, current.kind,
                current.mediaPath, Phase.PLAYING, "", false, false, true,
                current.operationId));
        return true;
    }

    /**
     * Clears operationId to 0, so this token can no longer act on the item and a new start is
     * needed. ERROR and STOPPED are left unchanged and return false.
     */
    synchronized boolean stop(Operation operation) {
        ViewState current = current(operation);
        if (current == null || (current.phase != Phase.PLAYING
                && current.phase != Phase.READY
                && current.phase != Phase.LOADING)) {
            return false;
        }
        states.put(operation.messageId, state(current.messageId, current.kind,
                current.mediaPath, Phase.STOPPED, "", false, false, false, 0));
        return true;
    }

    /**
     * Forces ERROR from any phase the token still owns and reports true, unlike failCurrent. After
     * stop the token owns nothing, so this returns false.
     */
    synchronized boolean fail(Operation operation) {
        ViewState current = current(operation);
        if (current == null) return false;
        failCurrent(operation, current);
        return true;
    }

    /**
     * The backend must return exactly one candidate, since zero or several give no unambiguous
     * path. That candidate must pass validPath for the item's kind, the current scope and the
     * recorded source binding, after which the item becomes STOPPED and startable.
     */
    synchronized boolean applyCanonicalLookup(
            long messageId,
            Scope currentScope,
            List<String> backendMatches) {
        ViewState current = states.get(messageId);
        // The flag is set only by register's rejection branch and survives activate and
        // failCurrent, so only such items accept a lookup.
        if (current == null || !current.canonicalLookupRequired
                || currentScope == null || !currentScope.equals(activeScope)
                || backendMatches == null || backendMatches.size() != 1) {
            return false;
        }
        String candidate = value(backendMatches.get(0));
        Source source = sources.get(messageId);
        if (source == null || !source.isValid()
                || !validPath(candidate, current.kind, currentScope,
                source.binding)) {
            return false;
        }
        states.put(messageId, state(messageId, current.kind, candidate,
                Phase.STOPPED, "", false, false, false, 0));
        return true;
    }

    /**
     * Ready results that arrive before the ticket, or after the operation was superseded, are
     * ignored. A false content check moves the item to ERROR.
     */
    private boolean ready(Operation operation, boolean contentAndViewAccepted) {
        ViewState current = current(operation);
        if (current == null || current.phase != Phase.LOADING
                || !current.ticketAccepted) return false;
        if (!contentAndViewAccepted) return failCurrent(operation, current);
        states.put(operation.messageId, state(current.messageId, current.kind,
                current.mediaPath, Phase.READY, "", false, false, true,
                current.operationId));
        return true;
    }

    /**
     * Keeps the operationId, so the token still owns the ERROR state and fail can repeat, while
     * ticket and ready refuse it outside LOADING. Returns false so callers can return it directly.
     */
    private boolean failCurrent(Operation operation, ViewState current) {
        states.put(operation.messageId, state(current.messageId, current.kind,
                current.mediaPath, Phase.ERROR, error(current.kind), true,
                current.canonicalLookupRequired, false, current.operationId));
        return false;
    }

    /**
     * Null when the token is null, no scope is active, the token's scope differs from the active
     * one, the message is unknown, or the stored operationId or kind differ.
     */
    private ViewState current(Operation operation) {
        if (operation == null || activeScope == null
                || !activeScope.equals(operation.scope)) return null;
        ViewState current = states.get(operation.messageId);
        return current == null || current.operationId != operation.operationId
                || current.kind != operation.kind ? null : current;
    }

    /**
     * Checks ownership: only a canonical path can pass, and it must match both the account and the
     * source binding. A path without the account or binding segment cannot be verified, so it is
     * refused and needs a canonical lookup.
     */
    private static boolean validPath(
            String path, Kind kind, Scope scope, int sourceBinding) {
        if (scope == null || !scope.isValid()) return false;
        String raw = value(path);
        Matcher bound = CANONICAL_PATH.matcher(raw);
        try {
            if (bound.matches()) {
                return directory(kind).equals(bound.group(1))
                        && Long.parseLong(bound.group(2)) == scope.accountId
                        && Integer.parseInt(bound.group(3)) == sourceBinding;
            }
            return false;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static Kind kind(String type) {
        if ("image".equals(type)) return Kind.IMAGE;
        if ("voice".equals(type)) return Kind.VOICE;
        if ("video".equals(type)) return Kind.VIDEO;
        if ("file".equals(type)) return Kind.FILE;
        throw new IllegalArgumentException("unsupported media type");
    }

    private static String directory(Kind kind) {
        switch (kind) {
            case IMAGE: return "images";
            case VOICE: return "voices";
            case VIDEO: return "videos";
            default: return "files";
        }
    }

    static String error(Kind kind) {
        switch (kind) {
            case IMAGE:
                return "图片加载失败";
            case VOICE:
                return "语音加载失败";
            case VIDEO:
                return "视频加载失败";
            default:
                return "文件加载失败";
        }
    }

    /**
     * Video types and application/octet-stream are refused for files.
     */
    private static boolean allowedDocumentMime(String mime) {
        return mime.startsWith("text/")
                || mime.startsWith("image/")
                || mime.startsWith("audio/")
                || "application/pdf".equals(mime)
                || "application/json".equals(mime)
                || "application/zip".equals(mime)
                || mime.startsWith("application/msword")
                || mime.startsWith("application/vnd.ms-")
                || mime.startsWith(
                "application/vnd.openxmlformats-officedocument.");
    }

    private static String normalizedMime(String raw) {
        String mime = value(raw).trim().toLowerCase(Locale.ROOT);
        int semicolon = mime.indexOf(';');
        return semicolon < 0 ? mime : mime.substring(0, semicolon).trim();
    }

    private static ViewState state(long messageId, Kind kind, String mediaPath,
            Phase phase, String errorText, boolean retryable,
            boolean canonicalLookupRequired, boolean ticketAccepted,
            long operationId) {
        return new ViewState(messageId, kind, mediaPath, phase, errorText,
                retryable, canonicalLookupRequired, ticketAccepted, operationId);
    }

    private static String value(String raw) { return raw == null ? "" : raw; }
}
