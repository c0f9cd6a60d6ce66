/*
 * Enforces limits on chat images. It accepts only absolute https URLs that have a host, picks a
 * power-of-two decode sample size for a bounded source image, and reads a compressed body into
 * memory under a size cap, a cancellation check and a deadline. Scope holds the identity values a
 * load was started under, and matches reports whether every one of them still equals the caller's
 * current values.
 */
package com.sellalor.wekuaichatnative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Objects;
import java.util.function.BooleanSupplier;

final class ChatImagePolicy {
    /**
     * 6 MiB, or 6,291,456 bytes, caps both the declared length and the bytes actually read.
     */
    static final long MAX_COMPRESSED_BYTES = 6L * 1024L * 1024L;
    // Source images beyond these dimensions are rejected outright.
    static final int MAX_SOURCE_EDGE = 16_384;
    /**
     * Decimal million, so 8000 by 8000 is exactly 64,000,000 and passes, while 16384 by 16384
     * fails here even though each edge is within the limit.
     */
    static final long MAX_SOURCE_PIXELS = 64L * 1_000_000L;

    private ChatImagePolicy() {
    }

    /**
     * Returns the trimmed input unchanged when it parses as an absolute URI with an https scheme
     * in any letter case and a non-empty host. Null becomes an empty string, which fails the
     * absolute check. Parse errors are wrapped in IOException, and the IOException thrown inside
     * the try is rethrown as is rather than wrapped twice.
     */
    static String requireHttpsUrl(String value) throws IOException {
        String raw = (value == null ? "" : value).trim();
        try {
            URI uri = new URI(raw);
            if (!uri.isAbsolute() || !"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null || uri.getHost().isEmpty()) {
                throw new IOException("图片仅允许HTTPS地址");
            }
            return raw;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("图片仅允许HTTPS地址", e);
        }
    }

    /**
     * The width times height product is taken as a long so it cannot overflow int. Example with a
     * 4000 by 3000 source, maxEdge 1080 and maxPixels 1,000,000: sample 1 fails because 4000 >
     * 1080, and sample 2 fails because 2000 > 1080. Sample 4 gives 1000 and 750, and 12,000,000 is
     * not above 16 times 1,000,000, so 4 is returned. Results are powers of two from 1 to 128.
     */
    static int sampleSize(int width, int height, int maxEdge, long maxPixels) throws IOException {
        long pixels = (long) width * height;
        if (width <= 0 || height <= 0 || width > MAX_SOURCE_EDGE || height > MAX_SOURCE_EDGE
                || pixels <= 0L || pixels > MAX_SOURCE_PIXELS) {
            throw new IOException("图片尺寸无效或过大");
        }
        if (maxEdge <= 0 || maxPixels <= 0L) throw new IOException("目标图片尺寸无效");
        // Double the sample size until the rounded-up edges and pixel count fit the target.
        int sample = 1;
        // Adding sample - 1 before dividing rounds up, so a partial last block counts as a full
        // row or column. The pixel test is pixels / sample² > maxPixels written without division.
        while ((width + sample - 1) / sample > maxEdge
                || (height + sample - 1) / sample > maxEdge
                || pixels > ((long) sample) * sample * maxPixels) {
            if (sample >= 128) throw new IOException("图片尺寸无法安全解码");
            sample <<= 1;
        }
        return sample;
    }

    /**
     * Uses the calling thread's interrupt flag for cancellation. No nanoTime value exceeds
     * Long.MAX_VALUE, so this form has no deadline.
     */
    static byte[] readBounded(InputStream in, long declaredLength) throws IOException {
        return readBounded(in, declaredLength, () -> Thread.currentThread().isInterrupted(),
                Long.MAX_VALUE);
    }

    /**
     * deadlineNanos is an absolute System.nanoTime value. A negative declaredLength means the
     * length is unknown and skips the final length check. Zero must match zero bytes read.
     */
    static byte[] readBounded(
            InputStream in, long declaredLength, BooleanSupplier cancelled, long deadlineNanos)
            throws IOException {
        if (declaredLength > MAX_COMPRESSED_BYTES) throw new IOException("图片文件过大");
        try {
            // The starting capacity is capped at 64 KiB, so a large declared length does not
            // allocate up front. Unknown or zero lengths start at 8 KiB.
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    declaredLength > 0 ? (int) Math.min(declaredLength, 65_536L) : 8_192);
            byte[] buffer = new byte[8_192];
            long total = 0L;
            while (true) {
                if (cancelled != null && cancelled.getAsBoolean()) {
                    throw new IOException("图片加载已取消");
                }
                if (System.nanoTime() > deadlineNanos) throw new IOException("图片读取超时");
                int read = in.read(buffer);
                // Checking again after the blocking read means a cancel or timeout that arrived
                // during the read is seen before the bytes are kept. A single stalled read is not
                // cut short here.
                if (cancelled != null && cancelled.getAsBoolean()) {
                    throw new IOException("图片加载已取消");
                }
                if (System.nanoTime() > deadlineNanos) throw new IOException("图片读取超时");
                if (read == -1) break;
                total += read;
                // The cap is checked before the write, so the buffer never holds more than
                // MAX_COMPRESSED_BYTES.
                if (total > MAX_COMPRESSED_BYTES) throw new IOException("图片文件过大");
                out.write(buffer, 0, read);
            }
            // A body that is short or long by any amount is rejected, for example 999 bytes read
            // against a declared 1000.
            if (declaredLength >= 0 && total != declaredLength) {
                throw new IOException("图片文件长度不一致");
            }
            return out.toByteArray();
        } catch (OutOfMemoryError e) {
            throw new IOException("读取图片时内存不足", e);
        }
    }

    static final class Scope {
        final String host;
        final String token;
        final String authSessionIdentity;
        final long accountId;
        final String slot;
        final int bindingId;
        final String conversationId;
        final int generation;

        /**
         * Uses a fixed placeholder for authSessionIdentity.
         */
        Scope(String host, String token, long accountId, String slot, int bindingId,
                String conversationId, int generation) {
            this(host, token, "legacy-test-session", accountId, slot, bindingId,
                    conversationId, generation);
        }

        Scope(String host, String token, String authSessionIdentity, long accountId,
                String slot, int bindingId, String conversationId, int generation) {
            // This is the only argument check. The String fields may be null.
            if (accountId <= 0L) throw new IllegalArgumentException("accountId must be positive");
            this.host = host;
            this.token = token;
            this.authSessionIdentity = authSessionIdentity;
            this.accountId = accountId;
            this.slot = slot;
            this.bindingId = bindingId;
            this.conversationId = conversationId;
            this.generation = generation;
        }

        boolean matches(
                String currentHost,
                String currentToken,
                long currentAccountId,
                String currentSlot,
                int currentBindingId,
                String currentConversationId,
                int currentGeneration) {
            // Passes this scope's own authSessionIdentity as the current value, so that field
            // always matches and every other field is compared.
            return matches(currentHost, currentToken, authSessionIdentity, currentAccountId,
                    currentSlot, currentBindingId, currentConversationId, currentGeneration);
        }

        boolean matches(
                String currentHost,
                String currentToken,
                String currentAuthSessionIdentity,
                long currentAccountId,
                String currentSlot,
                int currentBindingId,
                String currentConversationId,
                int currentGeneration) {
            // Objects.equals treats two nulls as equal, so a scope built with a null host matches
            // a null current host.
            return isValid()
                    && currentAccountId > 0L
                    && generation == currentGeneration
                    && bindingId == currentBindingId
                    && accountId == currentAccountId
                    && Objects.equals(host, currentHost)
                    && Objects.equals(token, currentToken)
                    && Objects.equals(authSessionIdentity, currentAuthSessionIdentity)
                    && Objects.equals(slot, currentSlot)
                    && Objects.equals(conversationId, currentConversationId);
        }

        boolean isValid() {
            return accountId > 0L;
        }
    }
}
