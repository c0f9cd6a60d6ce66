/*
 * Loads one chat image in two HTTP round trips. It posts a JSON request to get a download ticket,
 * fetches the ticket path on the same HTTPS origin, checks the MIME type and size, stages the
 * bytes in the private cache and hands the file to the injected decoder. After each network step
 * and after decoding, requireCurrent rechecks task cancellation and scope freshness, so a stale or
 * cancelled load stops early. Status codes become typed MediaException codes, other failures
 * become IO, and the staging file is removed in finally. UrlHttp carries requests over
 * HttpURLConnection and binds the connection and stream to the task handle.
 */
package com.sellalor.wekuaichatnative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Media load state machine; HTTP, decoding and scope checks are injected. */
final class ChatImagePipeline {
    /**
     * Identifies an image message; a non-empty sourceSlotKey or positive sourceBindingId overrides
     * the scope's slot and binding in load.
     */
    static final class Message {
        final long id; final String mediaType, direction, canonicalMediaPath;
        final String sourceSlotKey; final int sourceBindingId;
        Message(long id, String type, String direction, String path) {
            // Leaves the source slot empty and the binding at 0, so load falls back to the scope's
            // values.
            this(id, type, direction, path, "", 0);
        }
        Message(long id, String type, String direction, String path, String sourceSlotKey, int sourceBindingId) {
            this.id = id; mediaType = type; this.direction = direction; canonicalMediaPath = path;
            // A null slot key becomes "", so load can call isEmpty on it without a null check.
            this.sourceSlotKey = sourceSlotKey == null ? "" : sourceSlotKey;
            this.sourceBindingId = sourceBindingId;
        }
    }
    enum ErrorCode { AUTH_EXPIRED, MEDIA_FORBIDDEN, MEDIA_NOT_FOUND, CANCELLED, STALE_SCOPE, INVALID_RESPONSE, IO }
    /**
     * Extends IOException so it can pass through the Http and Decoder signatures, while the code
     * lets callers tell auth, permission, cancellation and staleness apart.
     */
    static final class MediaException extends IOException {
        final ErrorCode code;
        MediaException(ErrorCode code, String message) { super(message); this.code = code; }
        MediaException(ErrorCode code, String message, Throwable cause) { super(message, cause); this.code = code; }
    }
    static final class Request {
        final String method, url, body; final Map<String, String> headers; final ImageTaskHandle handle;
        Request(String method, String url, Map<String, String> headers, String body, ImageTaskHandle handle) {
            // The headers are copied into an unmodifiable, insertion-ordered map, so later edits
            // to the caller's map have no effect; null headers would throw here.
            this.method = method; this.url = url; this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
            // An empty body means UrlHttp writes no request body at all.
            this.body = body == null ? "" : body; this.handle = handle;
        }
    }
    static final class Response {
        final int status; final String contentType; final byte[] body;
        Response(int status, String contentType, byte[] body) {
            this.status = status; this.contentType = contentType == null ? "" : contentType; this.body = body == null ? new byte[0] : body;
        }
    }
    interface Http { Response execute(Request request) throws IOException; }
    interface ScopeGuard { boolean isCurrent(ChatImagePolicy.Scope scope); }
    interface Decoder {
        /** Decodes the staged file within the given bounds; the pipeline deletes the file afterwards. */
        Object decode(File file, int maxEdge, long maxPixels) throws IOException;
    }
    static final class Result {
        final String canonicalMediaPath;
        final Object decoded;
        final String mime;
        Result(String path, Object decoded, String mime) {
            this.canonicalMediaPath = path; this.decoded = decoded; this.mime = mime;
        }
    }

    /**
     * Directory for the temporary staging files; load creates it on demand.
     */
    private final File privateCache;
    private final Http http;
    private final Decoder decoder;
    private final ScopeGuard scopeGuard;

    ChatImagePipeline(File privateCache, Http http, Decoder decoder, ScopeGuard scopeGuard) {
        // All four dependencies are required, so later calls never null-check them.
        if (privateCache == null || http == null || decoder == null || scopeGuard == null) {
            throw new IllegalArgumentException("pipeline dependency missing");
        }
        this.privateCache = privateCache; this.http = http; this.decoder = decoder; this.scopeGuard = scopeGuard;
    }

    /**
     * Returns a decoded image or throws MediaException; any other exception is wrapped as IO with
     * the cause kept.
     */
    Result load(Message message, ChatImagePolicy.Scope scope, ImageTaskHandle handle,
            int maxDisplayEdge, long maxPixels) throws MediaException {
        File staging = null;
        try {
            // Checked before validation or any request, so a cancelled task or stale scope never
            // reaches the network.
            requireCurrent(scope, handle);
            // Rejects a null message, a non-positive id, a non-image type or a blank path.
            if (message == null || message.id <= 0 || !"image".equals(message.mediaType)
                    || message.canonicalMediaPath == null || message.canonicalMediaPath.trim().isEmpty()) {
                throw new MediaException(ErrorCode.INVALID_RESPONSE, "图片消息缺少规范媒体路径");
            }
            String origin = ChatImagePolicy.requireHttpsUrl(scope.host);
            // For example, a message slot "" with scope slot "a" yields "a", and a binding of 0
            // falls back to scope.bindingId.
            String effectiveSlot = message.sourceSlotKey.isEmpty() ? scope.slot : message.sourceSlotKey;
            int effectiveBinding = message.sourceBindingId > 0 ? message.sourceBindingId : scope.bindingId;
            JSONObject payload = new JSONObject();
            payload.put("media_path", message.canonicalMediaPath);
            payload.put("slot_key", effectiveSlot);
            payload.put("binding_id", effectiveBinding);
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("Authorization", "Bearer " + scope.token);
            headers.put("Content-Type", "application/json; charset=utf-8");
            Response ticketResponse = http.execute(new Request("POST",
                    origin + imageTicketPath(message.canonicalMediaPath), headers, payload.toString(), handle));
            // Status is checked before the body is parsed, so an error body is never read as a
            // ticket.
            throwTypedStatus(ticketResponse.status);
            // The scope or task may have changed during the round trip, so freshness is checked
            // again before continuing.
            requireCurrent(scope, handle);
            JSONObject ticket = new JSONObject(new String(ticketResponse.body, StandardCharsets.UTF_8));
            // The ticket must be a relative download path; it is joined to the same origin and not
            // followed to another host.
            String opaqueUrl = absoluteOpaqueTicket(origin, ticket.optString("url", ""));
            // Sent with no headers, so the bearer token is not attached to the download request.
            Response image = http.execute(new Request("GET", opaqueUrl,
                    Collections.emptyMap(), "", handle));
            throwTypedStatus(image.status);
            requireCurrent(scope, handle);
            // For example, "Image/PNG; charset=x" becomes "image/png".
            String mime = normalizeMime(image.contentType);
            if (!mime.startsWith("image/")) {
                throw new MediaException(ErrorCode.INVALID_RESPONSE, "图片响应类型无效");
            }
            // Rejects an empty body or one larger than ChatImagePolicy.MAX_COMPRESSED_BYTES before
            // anything is written to disk.
            if (image.body.length == 0 || image.body.length > ChatImagePolicy.MAX_COMPRESSED_BYTES) {
                throw new MediaException(ErrorCode.INVALID_RESPONSE, "图片文件为空或过大");
            }
            // mkdirs is only tried when the directory is missing; failing to create it ends as an
            // IO error.
            if (!privateCache.isDirectory() && !privateCache.mkdirs()) {
                throw new IOException("无法创建图片私有缓存");
            }
            // A random name keeps concurrent loads from sharing a staging file.
            staging = new File(privateCache, "chat-image-" + UUID.randomUUID() + ".part");
            try (FileOutputStream output = new FileOutputStream(staging)) {
                // Syncs the bytes to storage before the decoder opens the file.
                output.write(image.body); output.getFD().sync();
            }
            requireCurrent(scope, handle);
            Object decoded = decoder.decode(staging, maxDisplayEdge, maxPixels);
            // A null decode result is reported as an invalid response, not an IO error.
            if (decoded == null) throw new MediaException(ErrorCode.INVALID_RESPONSE, "图片解码失败");
            requireCurrent(scope, handle);
            return new Result(message.canonicalMediaPath, decoded, mime);
        } catch (MediaException e) { throw e; }
        catch (Exception e) { throw new MediaException(ErrorCode.IO, "图片加载失败", e); }
        finally {
            // Runs on every path; if delete fails, the file is queued for deletion at exit.
            if (staging != null && staging.exists() && !staging.delete()) staging.deleteOnExit();
        }
    }

    /**
     * Cancellation is checked first, so a task that is both cancelled and stale reports CANCELLED.
     */
    private void requireCurrent(ChatImagePolicy.Scope scope, ImageTaskHandle handle) throws MediaException {
        if (handle != null && handle.isCancelled()) {
            throw new MediaException(ErrorCode.CANCELLED, "图片任务已取消");
        }
        if (scope == null || !scope.isValid() || !scopeGuard.isCurrent(scope)) {
            throw new MediaException(ErrorCode.STALE_SCOPE, "图片请求已过期");
        }
    }

    /**
     * For example, 204 passes, while 302 (redirects are not followed) or 500 becomes IO with the
     * status in the message.
     */
    private static void throwTypedStatus(int status) throws MediaException {
        if (status == 401) throw new MediaException(ErrorCode.AUTH_EXPIRED, "登录已过期");
        if (status == 403) throw new MediaException(ErrorCode.MEDIA_FORBIDDEN, "无权查看图片");
        if (status == 404) throw new MediaException(ErrorCode.MEDIA_NOT_FOUND, "图片不存在");
        if (status < 200 || status >= 300) throw new MediaException(ErrorCode.IO, "图片请求失败 HTTP " + status);
    }

    /**
     * For example, "a/b\c d.png" becomes "a/b/c d.png", basename "c d.png", encoded "c%20d.png";
     * URLEncoder writes spaces as "+", which is replaced.
     */
    private static String imageTicketPath(String canonicalPath) throws IOException {
        String normalized = (canonicalPath == null ? "" : canonicalPath).replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String basename = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        // An empty basename (a path ending in a slash), "." or ".." is rejected so it cannot
        // change the ticket path.
        if (basename.isEmpty() || ".".equals(basename) || "..".equals(basename)) {
            throw new IOException("图片文件名无效");
        }
        String encoded = URLEncoder.encode(basename, "UTF-8").replace("+", "%20");
        return "/api/wechat/media/images/" + encoded + "/ticket";
    }

    private static String absoluteOpaqueTicket(String origin, String ticketPath) throws IOException {
        String path = ticketPath == null ? "" : ticketPath;
        // Accepts only this exact prefix followed by at least 32 characters from letters, digits,
        // "_" and "-", which excludes absolute URLs, queries and fragments.
        if (!path.matches("^/api/wechat/downloads/[A-Za-z0-9_-]{32,}$")) {
            throw new IOException("下载ticket地址异常");
        }
        return ChatImagePolicy.requireHttpsUrl(origin + path);
    }

    /**
     * Lowercases the value and drops parameters after the first ';'; null yields "".
     */
    private static String normalizeMime(String value) {
        String lower = (value == null ? "" : value).toLowerCase(Locale.ROOT);
        int semicolon = lower.indexOf(';');
        return semicolon < 0 ? lower.trim() : lower.substring(0, semicolon).trim();
    }

    static final class UrlHttp implements Http {
        @Override public Response execute(Request request) throws IOException {
            // Fails before opening a connection if the task is already cancelled.
            if (request.handle != null && request.handle.isCancelled()) {
                throw new MediaException(ErrorCode.CANCELLED, "图片任务已取消");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    ChatImagePolicy.requireHttpsUrl(request.url)).openConnection();
            try {
                // Binding comes before the second cancellation check, so a cancel that lands
                // between the two checks is still caught.
                if (request.handle != null) request.handle.bindConnection(connection);
                if (request.handle != null && request.handle.isCancelled()) {
                    throw new MediaException(ErrorCode.CANCELLED, "图片任务已取消");
                }
                // Redirects come back as a 3xx status, which throwTypedStatus reports as IO.
                connection.setInstanceFollowRedirects(false);
                // The read timeout covers each blocking read; the total body read also has its own
                // overall deadline below.
                connection.setConnectTimeout(12_000); connection.setReadTimeout(2_000);
                connection.setRequestMethod(request.method);
                // Asks for an uncompressed response, so the body bytes are the image itself.
                connection.setRequestProperty("Accept-Encoding", "identity");
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (!request.body.isEmpty()) {
                    byte[] body = request.body.getBytes(StandardCharsets.UTF_8);
                    // Fixed-length mode sends exactly body.length bytes with a Content-Length
                    // header.
                    connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                }
                int status = connection.getResponseCode();
                // Statuses of 400 and above use the error stream, which may be null; then the body
                // stays empty.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] body = new byte[0];
                if (stream != null) {
                    if (request.handle != null) {
                        // Binding the stream lets the handle reach the in-flight read when the
                        // task is cancelled.
                        request.handle.bindStream(stream);
                    }
                    try (InputStream input = stream) {
                        // Read deadline of 8 seconds from now
                        body = ChatImagePolicy.readBounded(input, connection.getContentLengthLong(),
                                () -> request.handle != null && request.handle.isCancelled(),
                                System.nanoTime() + 8_000_000_000L);
                    } finally {
                        if (request.handle != null) {
                            // Unbinds in finally, so the handle does not keep a stream that is
                            // already closed.
                            request.handle.clearStream(stream);
                        }
                    }
                }
                return new Response(status, connection.getContentType(), body);
            } finally { connection.disconnect(); }
        }
    }
}
