/*
 * Fetches an image over HTTPS, or reads it from a private cache file, and decodes it into a
 * size-limited Bitmap. Both paths read the whole payload into a byte array with
 * ChatImagePolicy.readBounded and probe the image's dimensions. They then ask
 * ChatImagePolicy.sampleSize for a downsampling factor and decode with RGB_565. The network path
 * also checks the HTTP status and content type. It lets an optional ImageTaskHandle see the
 * connection and stream, and checks for cancellation before connecting and after reading.
 * Failures, including running out of memory while decoding, surface as IOException.
 */
package com.sellalor.wekuaichatnative;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

final class ChatImageDecoder {
    private ChatImageDecoder() {
    }

    /**
     * Convenience wrapper that drops the MIME type from the verified result.
     */
    static Bitmap download(String url, int maxDimension, long maxPixels) throws IOException {
        return downloadVerified(url, maxDimension, maxPixels).bitmap;
    }

    /**
     * Same as the four-argument form with no task handle, so there are no cancellation checks and
     * nothing is bound to a handle.
     */
    static Result downloadVerified(String url, int maxDimension, long maxPixels) throws IOException {
        return downloadVerified(url, maxDimension, maxPixels, null);
    }

    static Result downloadVerified(
            String url,
            int maxDimension,
            long maxPixels,
            ImageTaskHandle handle
    ) throws IOException {
        String downloadUrl = ChatImagePolicy.requireHttpsUrl(url);
        if (handle != null && handle.isCancelled()) throw new IOException("图片任务已取消");
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        if (handle != null) handle.bindConnection(connection);
        // With redirects off, a 3xx response falls outside the 2xx check below and fails instead
        // of being followed to another URL.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("图片下载失败 HTTP " + status);
            // A missing header becomes an empty string, so it fails the image/ check. Parameters
            // are stripped, so "Image/PNG; q=1" becomes "image/png".
            String contentType = (connection.getContentType() == null ? "" : connection.getContentType())
                    .toLowerCase(Locale.ROOT);
            int separator = contentType.indexOf(';');
            if (separator >= 0) contentType = contentType.substring(0, separator).trim();
            if (!contentType.startsWith("image/")) throw new IOException("图片响应类型无效");
            long declaredBytes = connection.getContentLengthLong();
            byte[] bytes;
            InputStream rawInput = connection.getInputStream();
            if (handle != null) handle.bindStream(rawInput);
            // The handle can see the raw stream while it is read, and it is cleared in finally
            // even when reading throws.
            try (InputStream input = rawInput) {
                bytes = ChatImagePolicy.readBounded(input, declaredBytes);
            } finally {
                if (handle != null) handle.clearStream(rawInput);
            }
            // Checked again after the download because cancellation may arrive while the bytes are
            // being read.
            if (handle != null && handle.isCancelled()) throw new IOException("图片任务已取消");
            if (bytes.length == 0) throw new IOException("图片文件为空");
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // the sample size can be chosen before the real decode.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                int sampleSize = ChatImagePolicy.sampleSize(
                        bounds.outWidth,
                        bounds.outHeight,
                        maxDimension,
                        maxPixels
                );
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                // RGB_565 uses two bytes per pixel and drops alpha, which halves memory compared
                // with ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (decoded == null) throw new IOException("图片解码失败");
                return new Result(decoded, contentType);
            } catch (OutOfMemoryError error) {
                throw new IOException("图片过大，无法安全解码", error);
            }
        } finally {
            connection.disconnect();
        }
    }

    static Bitmap decodePrivate(File file, int maxDimension, long maxPixels) throws IOException {
        if (file == null || !file.isFile()) throw new IOException("图片私有缓存不存在");
        byte[] bytes;
        try (InputStream input = new FileInputStream(file)) {
            bytes = ChatImagePolicy.readBounded(input, file.length());
        }
        // Unlike the network path, the cached file is also checked against MAX_COMPRESSED_BYTES
        // after reading.
        if (bytes.length == 0
                || bytes.length > ChatImagePolicy.MAX_COMPRESSED_BYTES) {
            throw new IOException("图片文件为空或过大");
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            int sampleSize = ChatImagePolicy.sampleSize(
                    bounds.outWidth, bounds.outHeight, maxDimension, maxPixels);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap decoded = BitmapFactory.decodeByteArray(
                    bytes, 0, bytes.length, options);
            if (decoded == null) throw new IOException("图片解码失败");
            return decoded;
        } catch (OutOfMemoryError error) {
            throw new IOException("图片过大，无法安全解码", error);
        }
    }

    /**
     * Pairs the decoded bitmap with the normalized content type, such as "image/png".
     */
    static final class Result {
        final Bitmap bitmap;
        final String mime;

        Result(Bitmap bitmap, String mime) {
            this.bitmap = bitmap;
            this.mime = mime;
        }
    }
}
