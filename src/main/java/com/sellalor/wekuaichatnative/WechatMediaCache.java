package com.sellalor.wekuaichatnative;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class WechatMediaCache {
    static final long PART_TTL_MS = 60L * 60L * 1000L;
    static final long EXTERNAL_TTL_MS = 24L * 60L * 60L * 1000L;
    static final long MAX_VIDEO_BYTES = 100L * 1024L * 1024L;
    static final long MAX_FILE_BYTES = 100L * 1024L * 1024L;

    // A single critical section keeps the count and byte budgets consistent across concurrent
    // media downloads.
    private static final Object CACHE_LOCK = new Object();
    static final int MAX_CACHE_FILES = 24;
    static final long MAX_CACHE_BYTES = 200L * 1024L * 1024L;

    private static String value(String value) { return value == null ? "" : value; }
    enum Kind { VIDEO, FILE }

    static final class Scope {
        final String host;
        final String token;
        final String authSessionIdentity;
        final long accountId;
        final long tokenGeneration;
        final String slot;
        final int binding;
        final String contact;
        final long conversationGeneration;
        final String action;

        Scope(String host, String token, long accountId, long tokenGeneration, String slot, int binding,
              String contact, long conversationGeneration, String action) {
            this(host, token, "legacy-test-session", accountId, tokenGeneration, slot, binding,
                    contact, conversationGeneration, action);
        }

        Scope(String host, String token, String authSessionIdentity, long accountId, long tokenGeneration,
              String slot, int binding, String contact, long conversationGeneration, String action) {
            if (accountId <= 0) throw new IllegalArgumentException("accountId must be positive");
            this.host = WechatMediaCache.value(host);
            this.token = WechatMediaCache.value(token);
            this.authSessionIdentity = WechatMediaCache.value(authSessionIdentity);
            this.accountId = accountId;
            this.tokenGeneration = tokenGeneration;
            this.slot = WechatMediaCache.value(slot);
            this.binding = binding;
            this.contact = WechatMediaCache.value(contact);
            this.conversationGeneration = conversationGeneration;
            this.action = WechatMediaCache.value(action);
        }

        boolean matches(String host, String token, long accountId, long tokenGeneration, String slot,
                        int binding, String contact, long conversationGeneration, String action) {
            return matches(host, token, authSessionIdentity, accountId, tokenGeneration, slot,
                    binding, contact, conversationGeneration, action);
        }

        boolean matches(String host, String token, String authSessionIdentity, long accountId,
                        long tokenGeneration, String slot, int binding, String contact,
                        long conversationGeneration, String action) {
            return isValid() && accountId > 0 && this.accountId == accountId
                    && this.tokenGeneration == tokenGeneration
                    && this.binding == binding && this.conversationGeneration == conversationGeneration
                    && Objects.equals(this.host, WechatMediaCache.value(host))
                    && Objects.equals(this.token, WechatMediaCache.value(token))
                    && Objects.equals(this.authSessionIdentity,
                    WechatMediaCache.value(authSessionIdentity))
                    && Objects.equals(this.slot, WechatMediaCache.value(slot))
                    && Objects.equals(this.contact, WechatMediaCache.value(contact))
                    && Objects.equals(this.action, WechatMediaCache.value(action));
        }

        boolean sameAs(Scope other) {
            return isValid() && other != null && other.isValid() && matches(other.host, other.token,
                    other.authSessionIdentity, other.accountId, other.tokenGeneration, other.slot,
                    other.binding, other.contact, other.conversationGeneration, other.action);
        }

        boolean isValid() { return accountId > 0; }
    }

    static final class Downloaded {
        final File file;
        final String mime;
        final long bytes;

        Downloaded(File file, String mime, long bytes) {
            this.file = file;
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    static final class DownloadHandle {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private HttpURLConnection connection;
        private InputStream input;
        private OutputStream output;
        private File part;
        private File ready;

        synchronized void attach(HttpURLConnection value) {
            connection = value;
            if (cancelled.get() && value != null) value.disconnect();
        }

        synchronized void attachStreams(InputStream in, OutputStream out, File file)
                throws IOException { attachStreams(in, out, file, null); }

        synchronized void attachStreams(InputStream in, OutputStream out, File file, File publishFile)
                throws IOException {
            input = in;
            output = out;
            part = file;
            ready = publishFile;
            if (!cancelled.get()) return;
            closeQuietly(in);
            closeQuietly(out);
            delete(file);
            delete(publishFile);
            input = null;
            output = null;
            part = null;
            ready = null;
            throw cancelled();
        }

        synchronized void detachStreams(InputStream in, OutputStream out, File file) {
            if (input == in) input = null;
            if (output == out) output = null;
            if (part == file) part = null;
            ready = null;
        }

        synchronized boolean finishPublication(InputStream in, OutputStream out, File file,
                                               File publishFile) {
            if (cancelled.get()) return false;
            if (input == in) input = null;
            if (output == out) output = null;
            if (part == file) part = null;
            if (ready == publishFile) ready = null;
            return true;
        }

        boolean isCancelled() {
            return cancelled.get() || Thread.currentThread().isInterrupted();
        }

        void checkCancelled() throws IOException {
            if (isCancelled()) throw cancelled();
        }

        void cancel() {
            cancelled.set(true);
            // Closing the streams and the connection ends a transfer blocked on a slow server.
            synchronized (this) {
                closeQuietly(input);
                closeQuietly(output);
                input = null;
                output = null;
                if (connection != null) connection.disconnect();
            }
        }

        synchronized void detach(HttpURLConnection value) {
            if (connection == value) connection = null;
        }

        private static IOException cancelled() {
            return new IOException("媒体下载已取消");
        }

        private static void closeQuietly(Closeable value) {
            if (value == null) return;
            try {
                value.close();
            } catch (IOException ignored) {}
        }
    }

    private WechatMediaCache() {}

    static URL requireHttps(String raw) throws IOException {
        URL url = new URL(value(raw));
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("媒体下载地址必须使用HTTPS");
        }
        return url;
    }

    static void requireSuccess(int status) throws IOException {
        if (status < 200 || status >= 300) throw new IOException("媒体下载失败 HTTP " + status);
    }

    /**
     * This client has no content decoder, so any Content-Encoding becomes opaque bytes written to a
     * cache file. Identity is the only representation that can be safely stored.
     */
    static void requireIdentityEncoding(String encoding) throws IOException {
        String value = value(encoding).trim();
        if (!value.isEmpty() && !"identity".equalsIgnoreCase(value)) {
            throw new IOException("媒体响应编码不受支持");
        }
    }

    static String safeCacheName(String suppliedName) {
        String name = value(suppliedName).replace('\\', '/');
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        name = name.replaceAll("[\\r\\n\\t\\u0000-\\u001f\\u007f]", "_");
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        if (name.isEmpty()) {
            name = "file.bin";
        }
        int dot = name.lastIndexOf('.');
        String requestedExt = dot > 0 && dot >= name.length() - 12
                ? name.substring(dot).toLowerCase(Locale.ROOT) : "";
        return UUID.randomUUID().toString() + requestedExt;
    }

    static String safeMime(String responseMime, String fileName) throws IOException {
        String name = value(fileName).toLowerCase(Locale.ROOT);
        String ext = extension(name);
        if (ext.matches("\\.(apk|apks|xapk|exe|com|bat|cmd|msi|dll|so|dmg|pkg|sh|bash|ps1|js|jse|vbs|vbe|wsf|scr|jar|dex)$")) {
            throw new IOException("不安全的可执行文件类型");
        }
        String mime = value(responseMime).toLowerCase(Locale.ROOT).trim();
        int semi = mime.indexOf(';');
        if (semi >= 0) mime = mime.substring(0, semi).trim();
        if (mime.equals("application/vnd.android.package-archive")
                || mime.equals("application/x-msdownload")
                || mime.equals("application/x-executable")
                || mime.equals("application/x-sh")) {
            throw new IOException("不安全的可执行文件类型");
        }

        String known = knownMime(ext);
        if (!known.isEmpty()) return known;

        // For unknown extensions, fall back to a well-formed server MIME other than octet-stream.
        if (!mime.isEmpty() && mime.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")
                && !"application/octet-stream".equals(mime)) return mime;
        return "application/octet-stream";
    }

    static long copyValidated(InputStream input, OutputStream output, long declaredLength,
                              Kind kind, String fileName, String mime) throws IOException {
        return copyValidated(input, output, declaredLength, kind, fileName, mime,
                new DownloadHandle());
    }

    static long copyValidated(InputStream input, OutputStream output, long declaredLength,
                              Kind kind, String fileName, String mime, DownloadHandle handle)
            throws IOException {
        if (handle == null) handle = new DownloadHandle();
        handle.checkCancelled();
        long limit = kind == Kind.VIDEO ? MAX_VIDEO_BYTES : MAX_FILE_BYTES;
        if (declaredLength > limit) throw new IOException("媒体文件过大");
        if (declaredLength == 0) throw new IOException("媒体文件为空");
        if (!(input instanceof BufferedInputStream)) input = new BufferedInputStream(input);

        long total;
        if (kind == Kind.VIDEO) {
            if (!".mp4".equals(extension(fileName))
                    || !"video/mp4".equalsIgnoreCase(value(mime))) {
                throw new IOException("视频必须是MP4格式");
            }
            byte[] header = new byte[12];
            int got = readFully(input, header, handle);
            if (got != header.length || header[4] != 'f' || header[5] != 't'
                    || header[6] != 'y' || header[7] != 'p') {
                throw new IOException("视频缺少有效MP4 ftyp头");
            }
            handle.checkCancelled();
            output.write(header);
            handle.checkCancelled();
            total = header.length;
        } else {
            byte[] header = new byte[16];
            int got = readFully(input, header, handle);
            rejectDangerousFileHeader(header, got, fileName);
            handle.checkCancelled();
            if (got > 0) output.write(header, 0, got);
            handle.checkCancelled();
            total = got;
        }

        byte[] buffer = new byte[16384];
        while (true) {
            handle.checkCancelled();
            int read = input.read(buffer);
            handle.checkCancelled();
            if (read == -1) break;
            total += read;
            if (total > limit) throw new IOException("媒体文件过大");
            if (declaredLength >= 0 && total > declaredLength) throw new IOException("媒体文件长度不一致");
            output.write(buffer, 0, read);
            handle.checkCancelled();
        }
        handle.checkCancelled();
        if (total <= 0) throw new IOException("媒体文件为空");
        if (declaredLength >= 0 && total != declaredLength) throw new IOException("媒体文件长度不一致");
        return total;
    }

    private static void rejectDangerousFileHeader(byte[] header, int length,
                                                  String fileName) throws IOException {
        boolean mz = length >= 2 && header[0] == 'M' && header[1] == 'Z';
        boolean elf = length >= 4 && (header[0] & 0xff) == 0x7f
                && header[1] == 'E' && header[2] == 'L' && header[3] == 'F';
        boolean dex = length >= 4 && header[0] == 'd' && header[1] == 'e'
                && header[2] == 'x' && header[3] == '\n';
        boolean script = length >= 2 && header[0] == '#' && header[1] == '!';
        boolean zip = length >= 4 && header[0] == 'P' && header[1] == 'K'
                && header[2] == 3 && header[3] == 4;
        boolean archiveName = extension(fileName).matches("\\.(zip|docx|xlsx|pptx|odt|ods|odp)$");
        if (mz || elf || dex || script || (zip && !archiveName)) {
            throw new IOException("不安全的文件内容");
        }
    }

    /** Enforces the same executable-content policy against a completed download before publication. */
    static void validateFileContent(File file, String fileName) throws IOException {
        byte[] header = new byte[4];
        int got;
        try (FileInputStream input = new FileInputStream(file)) {
            got = input.read(header);
        }
        rejectDangerousFileHeader(header, Math.max(0, got), fileName);
        boolean zip = got >= 4 && header[0] == 'P' && header[1] == 'K'
                && header[2] == 3 && header[3] == 4;
        if (!zip) return;

        try (ZipFile archive = new ZipFile(file)) {
            boolean androidManifest = false;
            boolean dex = false;
            boolean resources = false;
            boolean nativeLibrary = false;
            int entries = 0;
            Enumeration<? extends ZipEntry> all = archive.entries();
            while (all.hasMoreElements()) {
                if (++entries > 10000) throw new IOException("不安全的压缩文件内容");
                String name = canonicalArchiveEntry(all.nextElement().getName());
                if (name.matches("(^|.*/)[^/]+\\.(apk|apks|xapk)$")) {
                    throw new IOException("不安全的可执行压缩文件内容");
                }
                if ("androidmanifest.xml".equals(name)) androidManifest = true;
                if (name.matches("(^|.*/)classes[0-9]*\\.dex$")) dex = true;
                if ("resources.arsc".equals(name)) resources = true;
                if (name.matches("^lib/[^/]+/[^/]+\\.so$")) nativeLibrary = true;
            }
            if (androidManifest || dex || resources || nativeLibrary) {
                throw new IOException("不安全的可执行压缩文件内容");
            }
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains("不安全")) throw e;
            throw new IOException("不安全的压缩文件内容", e);
        }
    }

    private static String canonicalArchiveEntry(String raw) throws IOException {
        String value = value(raw).replace('\\', '/');
        if (value.startsWith("/")) throw new IOException("不安全的压缩文件路径");
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 32 || value.charAt(i) == 127) {
                throw new IOException("不安全的压缩文件路径");
            }
        }
        StringBuilder canonical = new StringBuilder();
        for (String part : value.split("/", -1)) {
            if (part.isEmpty() || ".".equals(part)) continue;
            if ("..".equals(part)) throw new IOException("不安全的压缩文件路径");
            if (canonical.length() > 0) canonical.append('/');
            canonical.append(part.toLowerCase(Locale.ROOT));
        }
        if (canonical.length() == 0) throw new IOException("不安全的压缩文件路径");
        return canonical.toString();
    }

    static Downloaded download(String ticketUrl, File root, Kind kind, String suppliedName,
                               DownloadHandle handle) throws IOException {
        if (handle == null) handle = new DownloadHandle();
        synchronized (CACHE_LOCK) {
            if (!root.exists() && !root.mkdirs()) {
                throw new IOException("无法创建媒体缓存目录");
            }
            // Reserve room for the one file about to be added.
            long now = System.currentTimeMillis();
            cleanup(root, now, EXTERNAL_TTL_MS,
                    MAX_CACHE_FILES - 1, MAX_CACHE_BYTES - (kind == Kind.VIDEO
                            ? MAX_VIDEO_BYTES : MAX_FILE_BYTES));
            if (handle.isCancelled()) throw new IOException("媒体下载已取消");

            URL url = requireHttps(ticketUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            handle.attach(connection);
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(5_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            String cacheName = safeCacheName(suppliedName);
            File part = new File(root, cacheName + ".part");
            File ready = new File(root, cacheName);
            boolean complete = false;
            try {
                if (handle.isCancelled()) throw new IOException("媒体下载已取消");
                requireSuccess(connection.getResponseCode());
                requireIdentityEncoding(connection.getContentEncoding());
                long declared = connection.getContentLengthLong();
                String mime = safeMime(connection.getContentType(), suppliedName);
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    handle.attachStreams(in, out, part, ready);
                    try {
                        long bytes = copyValidated(in, out, declared, kind, suppliedName, mime,
                                handle);
                        out.flush();
                        out.getFD().sync();
                        handle.checkCancelled();
                        if (kind == Kind.FILE) validateFileContent(part, suppliedName);
                        handle.checkCancelled();
                        if (!part.renameTo(ready)) {
                            throw new IOException("媒体缓存原子提交失败");
                        }
                        long committedAt = System.currentTimeMillis();
                        // Capacity is verified before the completed file is handed to the caller.
                        cleanup(root, committedAt, EXTERNAL_TTL_MS,
                                MAX_CACHE_FILES, MAX_CACHE_BYTES);
                        if (!ready.isFile()
                                || !withinBounds(root, MAX_CACHE_FILES, MAX_CACHE_BYTES)) {
                            throw new IOException("媒体缓存配额不足");
                        }
                        if (!handle.finishPublication(in, out, part, ready)) {
                            throw new IOException("媒体下载已取消");
                        }
                        complete = true;
                        return new Downloaded(ready, mime, bytes);
                    } finally {
                        handle.detachStreams(in, out, part);
                    }
                }
            } finally {
                handle.detach(connection);
                connection.disconnect();
                if (!complete) {
                    delete(part);
                    delete(ready);
                }
            }
        }
    }

    static void cleanup(File root, long now, long ttlMs, int maxFiles, long maxBytes) {
        if (root == null || !root.isDirectory()) return;
        File[] files = root.listFiles();
        if (files == null) return;
        for (File file : files) {
            long age = Math.max(0, now - file.lastModified());
            if (file.getName().endsWith(".part")) {
                if (age > PART_TTL_MS) {
                    delete(file);
                }
            } else {
                if (age > ttlMs) delete(file);
            }
        }

        files = root.listFiles(file -> file.isFile() && !file.getName().endsWith(".part"));
        if (files == null) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long totalBytes = 0L;
        for (File file : files) totalBytes += Math.max(0L, file.length());
        int remaining = files.length;
        for (File file : files) {
            if (remaining <= Math.max(0, maxFiles)
                    && totalBytes <= Math.max(0L, maxBytes)) break;
            long fileBytes = Math.max(0L, file.length());
            if (!file.delete()) continue;
            remaining--;
            totalBytes -= fileBytes;
        }
    }

    static boolean withinBounds(File root, int maxFiles, long maxBytes) {
        if (root == null || !root.isDirectory()) return true;
        File[] files = root.listFiles(file -> file.isFile() && !file.getName().endsWith(".part"));
        if (files == null) return false;
        long bytes = 0L;
        for (File file : files) {
            long fileBytes = Math.max(0L, file.length());
            if (Long.MAX_VALUE - bytes < fileBytes) return false;
            bytes += fileBytes;
        }
        return files.length <= Math.max(0, maxFiles) && bytes <= Math.max(0L, maxBytes);
    }

    static File root(File cacheDir) {
        return new File(cacheDir, "wechat-media");
    }

    static void delete(File file) {
        if (file == null || !file.exists()) return;
        if (!file.delete()) file.deleteOnExit();
    }

    private static int readFully(InputStream in, byte[] out, DownloadHandle handle)
            throws IOException {
        int offset = 0;
        while (offset < out.length) {
            handle.checkCancelled();
            int n = in.read(out, offset, out.length - offset);
            handle.checkCancelled();
            if (n < 0) break;
            if (n == 0) continue;
            offset += n;
        }
        return offset;
    }

    private static String knownMime(String ext) {
        if (".pdf".equals(ext)) return "application/pdf";
        if (".txt".equals(ext)) return "text/plain";
        if (".csv".equals(ext)) return "text/csv";
        if (".json".equals(ext)) return "application/json";
        if (".zip".equals(ext)) return "application/zip";
        if (".jpg".equals(ext) || ".jpeg".equals(ext)) return "image/jpeg";
        if (".png".equals(ext)) return "image/png";
        if (".gif".equals(ext)) return "image/gif";
        if(".webp".equals(ext))
            return "image/webp";
        if (".mp4".equals(ext)) return "video/mp4";
        if (".mp3".equals(ext)) return "audio/mpeg";
        if (".m4a".equals(ext)) return "audio/mp4";
        if (".wav".equals(ext)) return "audio/wav";
        if (".doc".equals(ext)) return "application/msword";
        if (".docx".equals(ext)) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        if (".xls".equals(ext)) return "application/vnd.ms-excel";
        if (".xlsx".equals(ext)) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if (".ppt".equals(ext)) return "application/vnd.ms-powerpoint";
        if (".pptx".equals(ext)) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        return "";
    }

    private static String extension(String name) {
        String n = value(name).toLowerCase(Locale.ROOT);
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) n = n.substring(slash + 1);
        int dot = n.lastIndexOf('.');
        return dot >= 0 ? n.substring(dot) : "";
    }
}
