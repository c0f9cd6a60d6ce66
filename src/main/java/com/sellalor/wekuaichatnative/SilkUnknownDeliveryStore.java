/*
 * Keeps a record of a voice message whose delivery result is unknown, so that the same
 * conversation can be fenced against sending again. key and encode both hex-encode newline-joined
 * Entry fields, but the key leaves out createdAtMs, so each message has one key. decode reverses
 * encode and returns null on any malformed input. commitOrThrow puts the entry in an in-memory map
 * first and then writes it through a Committer, and hasFence checks a collection of entries for a
 * matching conversation.
 */
package com.sellalor.wekuaichatnative;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;

/** Local UNKNOWN marker with a strict exact-account plus conversation fence. */
final class SilkUnknownDeliveryStore {
    /**
     * A false return means the write did not persist, and commitOrThrow turns that into an
     * IOException.
     */
    interface Committer { boolean commit(String key, String value); }

    static final String PREFIX = "silk_unknown_v1:";
    static final String MESSAGE = "发送结果待确认，请在微信端核对，禁止重复发送";

    static final class Entry {
        final long accountId;
        final String host;
        final String slot;
        final int bindingId;
        final String contact;
        final String clientMessageId;
        final long createdAtMs;

        Entry(long accountId, String host, String slot, int bindingId,
                String contact, String clientMessageId, long createdAtMs) {
            // accountId must lie in 1..MAX_SAFE_JS_INTEGER, and every string must be non-empty;
            // decode depends on this throw to reject bad stored data.
            if (accountId <= 0 || accountId > AccountIdentity.MAX_SAFE_JS_INTEGER
                    || bindingId <= 0 || empty(host) || empty(slot)
                    || empty(contact) || empty(clientMessageId)) {
                throw new IllegalArgumentException("invalid unknown delivery scope");
            }
            this.accountId = accountId;
            this.host = host;
            this.slot = slot;
            this.bindingId = bindingId;
            this.contact = contact;
            this.clientMessageId = clientMessageId;
            this.createdAtMs = createdAtMs;
        }

        /**
         * Unlike sameFence, this comparison also requires the slot to match.
         */
        boolean sameConversation(long accountId, String host, String slot,
                int bindingId, String contact) {
            return this.accountId == accountId && this.bindingId == bindingId
                    && Objects.equals(this.host, host) && Objects.equals(this.slot, slot)
                    && Objects.equals(this.contact, contact);
        }

        /**
         * Because slot is ignored, a marker fences the same account, host, binding and contact in
         * every slot.
         */
        boolean sameFence(long accountId, String host, int bindingId, String contact) {
            return this.accountId == accountId && this.bindingId == bindingId
                    && Objects.equals(this.host, host) && Objects.equals(this.contact, contact);
        }

        /**
         * Confirmation needs a non-empty server id and the same client message id; since the
         * constructor forbids an empty clientMessageId, a null history id never matches.
         */
        boolean confirmedBy(String serverMessageId, String historyClientMessageId) {
            return !empty(serverMessageId)
                    && Objects.equals(clientMessageId, historyClientMessageId);
        }

        /**
         * createdAtMs takes part in equality, so two entries with the same key but different times
         * are not equal.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Entry)) return false;
            Entry entry = (Entry) other;
            return accountId == entry.accountId && bindingId == entry.bindingId
                    && createdAtMs == entry.createdAtMs
                    && Objects.equals(host, entry.host) && Objects.equals(slot, entry.slot)
                    && Objects.equals(contact, entry.contact)
                    && Objects.equals(clientMessageId, entry.clientMessageId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(accountId, host, slot, bindingId, contact,
                    clientMessageId, createdAtMs);
        }
    }

    /**
     * After the prefix the key contains only lowercase hex digits, and it leaves out createdAtMs,
     * so committing the same message again replaces the earlier value.
     */
    static String key(Entry entry) {
        return PREFIX + hex(entry.accountId + "\n" + entry.host + "\n" + entry.slot
                + "\n" + entry.bindingId + "\n" + entry.contact + "\n"
                + entry.clientMessageId);
    }

    /**
     * Produces seven newline-separated fields, which decode requires exactly; a field that itself
     * contains a newline yields more parts, and decode then returns null.
     */
    static String encode(Entry entry) {
        return hex(entry.accountId + "\n" + entry.host + "\n" + entry.slot
                + "\n" + entry.bindingId + "\n" + entry.contact + "\n"
                + entry.clientMessageId + "\n" + entry.createdAtMs);
    }

    /**
     * The memory map is updated before the commit and is kept even when the commit fails, so the
     * marker still applies in this process.
     */
    static void commitOrThrow(Entry entry, Map<String, Entry> memory,
            Committer committer) throws IOException {
        String key = key(entry);
        String value = encode(entry);
        memory.put(key, entry);
        try {
            if (!committer.commit(key, value)) {
                throw new IOException("UNKNOWN SharedPreferences commit returned false");
            }
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("UNKNOWN SharedPreferences commit threw", e);
        }
    }

    static Entry decode(String encoded) {
        try {
            // The limit of -1 keeps trailing empty strings, so an empty last field still counts
            // toward the seven parts.
            String[] parts = unhex(encoded).split("\\n", -1);
            if (parts.length != 7) return null;
            return new Entry(AccountIdentity.canonicalLong(parts[0]), parts[1], parts[2],
                    Integer.parseInt(parts[3]), parts[4], parts[5], Long.parseLong(parts[6]));
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean hasFence(Iterable<Entry> entries, long accountId,
            String host, int bindingId, String contact) {
        // A null collection, and any null entries in it, never produce a match; the method returns
        // true at the first match.
        if (entries == null) return false;
        for (Entry entry : entries) {
            if (entry != null && entry.sameFence(accountId, host, bindingId, contact)) {
                return true;
            }
        }
        return false;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static String hex(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Writes two lowercase hex digits per UTF-8 byte, so "A" becomes "41" and "é" becomes
        // "c3a9".
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static String unhex(String value) {
        // Odd lengths are rejected here, and a pair that is not hex makes parseInt throw; decode
        // catches both.
        if (value == null || (value.length() & 1) != 0) throw new IllegalArgumentException();
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
