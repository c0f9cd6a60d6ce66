/*
 * Downloads a WAV voice clip over HTTPS into a private cache directory, streaming it through a
 * validator that accepts only 16-bit mono or stereo PCM at 8–96 kHz and no larger than 25 MiB.
 * downloadWav opens the connection and checks the status and encoding. It then hands the body to
 * commitValidatedWav, which uses copyValidatedWav to write a uniquely named part file and renames
 * it onto the destination only after the lengths agree. One DownloadHandle is passed through all
 * three calls to carry cancellation: another thread may call cancel, which closes the attached
 * streams and disconnects the connection, while the copy loops poll the handle around every read.
 * Malformed content raises InvalidWavException, and truncated or length-mismatched transfers raise
 * IncompleteDownloadException.
 */
package com.sellalor.wekuaichatnative;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

final class VoiceCache {

    /**
     * Upper bound of 26,214,400 bytes, applied to the declared content length, to the RIFF total
     * and to each chunk size.
     */
    static final long MAX_BYTES = 25L * 1024L * 1024L;

    private VoiceCache() {
    }

    /**
     * A null becomes an empty string, so the URL constructor throws MalformedURLException, which
     * is an IOException. The scheme check ignores case.
     */
    static URL requireHttps(String raw) throws IOException {
        URL url = new URL(raw == null ? "" : raw);
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("语音下载地址必须使用HTTPS");
        }
        return url;
    }

    /**
     * Accepts only 200–299. For example, 204 passes and 301 fails, and because redirects are
     * switched off in downloadWav, any redirect ends here.
     */
    static void requireSuccess(int code) throws IOException {
        if (code < 200 || code >= 300) {
            throw new IOException("语音下载失败 HTTP " + code);
        }
    }

    /**
     * A null or blank header means no encoding and passes. Anything else, such as gzip, is
     * rejected because the validator parses the raw bytes.
     */
    static void requireIdentityEncoding(String encoding) throws IOException {
        String value = encoding == null ? "" : encoding.trim();
        if (!value.isEmpty() && !"identity".equalsIgnoreCase(value)) {
            throw new IOException("语音响应编码不受支持");
        }
    }

    /**
     * Creates the root directory if it is missing. The random UUID makes each name fresh, which
     * matters because commitValidatedWav refuses a destination that already exists.
     */
    static File newDestination(File privateRoot) throws IOException {
        if (privateRoot == null || (!privateRoot.isDirectory() && !privateRoot.mkdirs())) {
            throw new IOException("无法创建语音缓存目录");
        }
        return new File(privateRoot,
                "wechat-voice-" + UUID.randomUUID().toString() + ".wav");
    }

    /**
     * Uses a fresh, never-cancelled handle, so only interrupting the thread can stop this copy.
     */
    static long copyValidatedWav(InputStream in, OutputStream out, long declaredLength)
            throws IOException {
        return copyValidatedWav(in, out, declaredLength, new DownloadHandle());
    }

    /**
     * Returns the number of bytes written. A negative declaredLength, as given when Content-Length
     * is absent, skips both length comparisons, while zero counts as truncated. Output is written
     * as it is validated, so after a failure out holds a partial prefix that the caller has to
     * discard.
     */
    static long copyValidatedWav(InputStream in, OutputStream out,
                                 long declaredLength, DownloadHandle handle)
            throws IOException {
        if (handle == null) {
            handle = new DownloadHandle();
        }
        handle.checkCancelled();
        if (declaredLength > MAX_BYTES) {
            throw new IOException("语音文件过大");
        }
        if (declaredLength == 0) {
            throw new IncompleteDownloadException("语音下载不完整");
        }
        byte[] header = new byte[12];
        int headerRead = readUpTo(in, header, 0, header.length, handle);
        if (headerRead != header.length) {
            // A short read that still begins with RIFF is treated as a cut-off transfer. Any other
            // short read is treated as not being a WAV at all.
            if (headerRead >= 4 && fourcc(header, 0, "RIFF")) {
                throw new IncompleteDownloadException("语音下载不完整");
            }
            throw new InvalidWavException("语音不是有效WAV文件");
        }
        if (!fourcc(header, 0, "RIFF") || !fourcc(header, 8, "WAVE")) {
            throw new InvalidWavException("语音不是有效WAV文件");
        }
        // The RIFF size counts the bytes after its first 8. For example, a 16-byte fmt chunk plus
        // 4 data bytes gives 12 + 24 + 12 = 48 bytes in total and a size field of 40. The minimum
        // of 20 is the 12-byte header plus one chunk header.
        long riffBytes = unsignedLittleEndian(header, 4);
        long expectedLength = riffBytes + 8L;
        if (expectedLength < 20L || expectedLength > MAX_BYTES) {
            throw new InvalidWavException("WAV文件结构无效");
        }
        // A known Content-Length must match the RIFF total before any byte is written.
        if (declaredLength >= 0 && declaredLength != expectedLength) {
            throw new IncompleteDownloadException("语音下载不完整：文件长度不一致");
        }
        out.write(header);
        long total = header.length;
        boolean hasFmt = false;
        boolean hasData = false;
        int pcmBlockAlign = 0;
        long dataLength = -1;
        byte[] chunkHeader = new byte[8];
        byte[] buffer = new byte[8192];
        // total counts every byte written so far, including padding, so the loop ends exactly at
        // the RIFF end.
        while (total < expectedLength) {
            handle.checkCancelled();
            long remaining = expectedLength - total;
            // Fewer than 8 remaining bytes cannot hold a chunk header.
            if (remaining < chunkHeader.length) {
                throw new InvalidWavException("WAV区块头越界");
            }
            int got = readUpTo(in, chunkHeader, 0, chunkHeader.length, handle);
            if (got != chunkHeader.length) {
                throw new IncompleteDownloadException("语音下载不完整");
            }
            out.write(chunkHeader);
            total += chunkHeader.length;
            long chunkSize = unsignedLittleEndian(chunkHeader, 4);
            // Odd-sized chunks carry one pad byte, so a chunk of size 5 occupies 6 bytes.
            // Comparing the padded size with the bytes left after the header keeps every chunk
            // inside the RIFF total.
            long paddedSize = chunkSize + (chunkSize & 1L);
            if (chunkSize > MAX_BYTES || paddedSize > expectedLength - total) {
                throw new InvalidWavException("WAV数据区块越界");
            }
            // Chunks with any other id are copied through without being checked.
            boolean fmt = fourcc(chunkHeader, 0, "fmt ");
            boolean data = fourcc(chunkHeader, 0, "data");
            if (fmt && hasFmt) {
                throw new InvalidWavException("WAV包含重复fmt区块");
            }
            if (data && hasData) {
                throw new InvalidWavException("WAV包含重复data区块");
            }
            if (fmt && chunkSize < 16) {
                throw new InvalidWavException("WAV fmt区块无效");
            }
            if (data && chunkSize == 0) {
                throw new InvalidWavException("WAV data区块为空");
            }
            hasFmt |= fmt;
            hasData |= data;
            if (data) {
                dataLength = chunkSize;
            }
            long left = chunkSize;
            // Only the first 16 fmt bytes are parsed. Any extension bytes remain in left and are
            // copied by the generic loop below.
            if (fmt) {
                byte[] format = new byte[16];
                if (readUpTo(in, format, 0, format.length, handle) != format.length) {
                    throw new IncompleteDownloadException("语音下载不完整");
                }
                out.write(format);
                total += format.length;
                left -= format.length;
                int audioFormat = unsignedLittleEndianShort(format, 0);
                int channels = unsignedLittleEndianShort(format, 2);
                long sampleRate = unsignedLittleEndian(format, 4);
                long byteRate = unsignedLittleEndian(format, 8);
                int blockAlign = unsignedLittleEndianShort(format, 12);
                int bits = unsignedLittleEndianShort(format, 14);
                // For 16-bit PCM, the block align is channels × 2 and the byte rate is sampleRate
                // × blockAlign. For example, stereo at 44100 Hz needs a block align of 4 and a
                // byte rate of 176400.
                long expectedBlockAlign = channels * 2L;
                long expectedByteRate = sampleRate * expectedBlockAlign;
                if (audioFormat != 1 || (channels != 1 && channels != 2)
                        || sampleRate < 8000 || sampleRate > 96000
                        || bits != 16 || blockAlign != expectedBlockAlign
                        || byteRate != expectedByteRate) {
                    throw new InvalidWavException("WAV必须是8kHz至96kHz的单/双声道16位PCM");
                }
                // Kept for the frame-alignment check after the loop, because a data chunk may come
                // before the fmt chunk.
                pcmBlockAlign = blockAlign;
            }
            // A read that returns 0 is retried, and -1 before the chunk is finished means the
            // transfer was truncated. The check after each read catches a cancel that closed the
            // stream during the read.
            while (left > 0) {
                handle.checkCancelled();
                int wanted = (int) Math.min(buffer.length, left);
                int read = in.read(buffer, 0, wanted);
                handle.checkCancelled();
                if (read < 0) {
                    throw new IncompleteDownloadException("语音下载不完整");
                }
                if (read == 0) {
                    continue;
                }
                out.write(buffer, 0, read);
                total += read;
                left -= read;
            }
            // The pad byte is copied so that the output length still equals the RIFF total.
            if ((chunkSize & 1L) != 0) {
                handle.checkCancelled();
                int pad = in.read();
                handle.checkCancelled();
                if (pad < 0) {
                    throw new IncompleteDownloadException("语音下载不完整");
                }
                out.write(pad);
                total++;
            }
        }
        if (!hasFmt || !hasData) {
            throw new InvalidWavException("WAV缺少fmt或data区块");
        }
        // Data must be a whole number of frames. For example, 10 bytes of stereo data with a block
        // align of 4 fails, because 10 % 4 is 2.
        if (pcmBlockAlign <= 0 || dataLength <= 0 || dataLength % pcmBlockAlign != 0) {
            throw new InvalidWavException("WAV data区块未按PCM帧对齐");
        }
        handle.checkCancelled();
        // Any byte past the RIFF total means the header understates the body. This check consumes
        // that one byte.
        if (in.read() != -1) {
            throw new InvalidWavException("WAV RIFF长度与文件不一致");
        }
        handle.checkCancelled();
        if (declaredLength >= 0 && total != declaredLength) {
            throw new IncompleteDownloadException("语音下载不完整：文件长度不一致");
        }
        return total;
    }

    static long commitValidatedWav(InputStream in, long declaredLength, File destination)
            throws IOException {
        return commitValidatedWav(in, declaredLength, destination, new DownloadHandle());
    }

    /**
     * The destination must not exist yet. The flow is: copy into a part file, fsync it, compare
     * lengths, rename, then verify the renamed file.
     */
    static long commitValidatedWav(InputStream in, long declaredLength,
                                   File destination, DownloadHandle handle)
            throws IOException {
        if (handle == null) {
            handle = new DownloadHandle();
        }
        handle.checkCancelled();
        if (destination == null || destination.exists()) {
            throw new IOException("语音缓存目标无效");
        }
        File parent = destination.getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("无法创建语音缓存目录");
        }
        // Write to a temporary part file first, then rename it into place once complete.
        File part = new File(parent,
                destination.getName() + "." + UUID.randomUUID().toString() + ".part");
        // These flags steer the cleanup in finally. The part file is always deleted (this does
        // nothing once it has been renamed). The destination is deleted only if this call renamed
        // it and did not reach ready.
        boolean ready = false;
        boolean renamed = false;
        try {
            long bytes;
            try (FileOutputStream out = new FileOutputStream(part)) {
                // Attaching lets cancel() close both streams from another thread, which unblocks a
                // pending read. If the handle is already cancelled, this call throws. Detaching in
                // finally keeps a later cancel away from streams that this call has finished with.
                handle.attachStreams(in, out);
                try {
                    bytes = copyValidatedWav(in, out, declaredLength, handle);
                } finally {
                    handle.detachStreams(in, out);
                }
                // Forcing the data to storage before the rename means the ready name never points
                // at bytes that were not yet written.
                out.flush();
                out.getFD().sync();
            }
            handle.checkCancelled();
            if (!part.isFile() || part.length() != bytes) {
                throw new IncompleteDownloadException("语音下载不完整：缓存长度不一致");
            }
            handle.checkCancelled();
            // If the rename fails or another writer's file appears first, renamed stays false, so
            // the existing destination is kept.
            if (destination.exists() || !part.renameTo(destination)) {
                throw new IOException("语音缓存原子提交失败");
            }
            renamed = true;
            handle.checkCancelled();
            if (!destination.isFile() || destination.length() != bytes) {
                throw new IncompleteDownloadException("语音下载不完整：就绪文件长度不一致");
            }
            ready = true;
            return bytes;
        } finally {
            delete(part);
            if (!ready && renamed) {
                // On any failure after this writer's rename, including cancellation, the
                // destination is removed so no unverified file is left in place. A destination
                // that another writer committed first is kept.
                delete(destination);
            }
        }
    }

    static long downloadWav(String ticketUrl, File destination) throws IOException {
        return downloadWav(ticketUrl, destination, new DownloadHandle());
    }

    /**
     * Redirects are disabled so that the bytes always come from the HTTPS URL that was checked.
     * The connection is attached before any network call, so cancel can disconnect it even while
     * getResponseCode is blocked. The timeouts are 12 s to connect and 60 s per read.
     */
    static long downloadWav(String ticketUrl, File destination, DownloadHandle handle)
            throws IOException {
        if (handle == null) {
            handle = new DownloadHandle();
        }
        handle.checkCancelled();
        URL url = requireHttps(ticketUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        handle.attachConnection(connection);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            handle.checkCancelled();
            requireSuccess(connection.getResponseCode());
            requireIdentityEncoding(connection.getContentEncoding());
            // This is -1 when no Content-Length is sent, which makes copyValidatedWav skip its
            // length comparisons.
            long declaredLength = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream()) {
                return commitValidatedWav(in, declaredLength, destination, handle);
            }
        } finally {
            // Detaching before disconnecting keeps a late cancel from touching this connection.
            handle.detachConnection(connection);
            connection.disconnect();
        }
    }

    /**
     * Fills up to length bytes and stops early only at the end of the stream. Callers compare the
     * returned count with length to detect truncation. Zero-byte reads are retried.
     */
    private static int readUpTo(InputStream in, byte[] out, int offset, int length,
                                DownloadHandle handle)
            throws IOException {
        int total = 0;
        while (total < length) {
            handle.checkCancelled();
            int read = in.read(out, offset + total, length - total);
            handle.checkCancelled();
            if (read < 0) {
                break;
            }
            if (read == 0) {
                continue;
            }
            total += read;
        }
        return total;
    }

    /**
     * Compares four bytes with the character codes of expected, which must have at least four
     * characters.
     */
    private static boolean fourcc(byte[] value, int offset, String expected) {
        for (int i = 0; i < 4; i++) {
            if (value[offset + i] != (byte) expected.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, the bytes 0x44 0xAC give 0xAC44, which is 44100.
     */
    private static int unsignedLittleEndianShort(byte[] value, int offset) {
        return (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
    }

    /**
     * Masking with 0xffL prevents sign extension. The result lies in 0 to 4294967295, so adding 8
     * later cannot overflow a long.
     */
    private static long unsignedLittleEndian(byte[] value, int offset) {
        return (value[offset] & 0xffL)
                | ((value[offset + 1] & 0xffL) << 8)
                | ((value[offset + 2] & 0xffL) << 16)
                | ((value[offset + 3] & 0xffL) << 24);
    }

    /**
     * If deletion fails, the file is queued for deletion when the JVM exits.
     */
    private static void delete(File file) {
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Shared between the downloading thread and a thread that cancels it. The attached connection
     * and streams are guarded by this object's lock, while the atomic flag lets checkCancelled run
     * without taking the lock.
     */
    static final class DownloadHandle {
        private HttpURLConnection connection;
        private InputStream input;
        private OutputStream output;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * If cancel ran before the connection was known, the connection is disconnected at once.
         */
        synchronized void attachConnection(HttpURLConnection value) {
            connection = value;
            if (cancelled.get() && value != null) {
                value.disconnect();
            }
        }

        synchronized void attachStreams(InputStream in, OutputStream out) throws IOException {
            input = in;
            output = out;
            if (cancelled.get()) {
                closeQuietly(input);
                closeQuietly(output);
                input = null;
                output = null;
                throw cancelled();
            }
        }

        /**
         * A field is cleared only while it still refers to the given object.
         */
        synchronized void detachStreams(InputStream in, OutputStream out) {
            if (input == in) {
                input = null;
            }
            if (output == out) {
                output = null;
            }
        }

        synchronized void detachConnection(HttpURLConnection value) {
            if (connection == value) {
                connection = null;
            }
        }

        /**
         * Thread interruption also counts as cancellation, and the interrupt flag is left set.
         */
        boolean isCancelled() {
            return cancelled.get() || Thread.currentThread().isInterrupted();
        }

        void checkCancelled() throws IOException {
            if (isCancelled()) {
                throw cancelled();
            }
        }

        /**
         * The flag is set before taking the lock, so any attach that follows sees it and tears
         * itself down.
         */
        void cancel() {
            cancelled.set(true);
            synchronized (this) {
                closeQuietly(input);
                closeQuietly(output);
                input = null;
                output = null;
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static IOException cancelled() {
            return new IOException("语音下载已取消");
        }

        private static void closeQuietly(Closeable value) {
            if (value != null) {
                try {
                    value.close();
                } catch (IOException ignored) {
                    // Cancellation is already the terminal outcome.
                }
            }
        }
    }

    /**
     * Marks content that is not acceptable PCM WAV, as opposed to a truncated transfer.
     */
    static final class InvalidWavException extends IOException {
        InvalidWavException(String message) {
            super(message);
        }
    }

    /**
     * Marks a truncated body or a length mismatch between the header, the transfer and the file on
     * disk.
     */
    static final class IncompleteDownloadException extends IOException {
        IncompleteDownloadException(String message) {
            super(message);
        }
    }
}
