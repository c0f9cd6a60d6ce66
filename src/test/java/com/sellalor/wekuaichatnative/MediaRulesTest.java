/*
 * Unit-tests, on the plain JVM, the rules that guard media: the presentation reducer dropping work
 * from an earlier generation, ownership of server paths, WAV and other cache validation, quota
 * cleanup, image limits, and the image pipeline's ticket fetch and cancellation. Fakes are passed
 * in as lambdas so no device or network is needed, except the last test, which runs a local HTTPS
 * server that never answers. Files go into a TemporaryFolder so tests can check nothing is left
 * behind.
 */
package com.sellalor.wekuaichatnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sellalor.wekuaichatnative.MediaPresentationReducer.Phase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MediaRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The scopes differ only in conversationGeneration, so a test can move a reducer to a newer
     * generation and make earlier operations stale.
     */
    static MediaPresentationReducer.Scope scope(long conversationGeneration) {
        return new MediaPresentationReducer.Scope("https://h", 1, 1, "session", "slot", 3, "alice", conversationGeneration);
    }

    /**
     * Builds a mono 16 kHz PCM WAV: a 44-byte header then dataBytes zero bytes. For wav(16, 320)
     * the array is 364 bytes, the RIFF size 36 + 320 = 356, the byte rate 16000 * 16 / 8 = 32000
     * and the block align 2.
     */
    static byte[] wav(int bits, int dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(16000 * bits / 8)
                .putShort((short) (bits / 8)).putShort((short) bits).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes);
        return b.array();
    }

    /**
     * Runs only validation and copying into a memory sink; the tests pass either the exact length
     * as declared or -1.
     */
    static long copyWav(byte[] bytes, long declared) throws IOException {
        return VoiceCache.copyValidatedWav(new ByteArrayInputStream(bytes), new ByteArrayOutputStream(), declared);
    }

    @Test
    public void operationsOfAnEarlierScopeOrStepOrderChangeNothing() {
        MediaPresentationReducer reducer = new MediaPresentationReducer();
        reducer.register(new MediaPresentationReducer.Message(7, "voice", "/data/voices/user-1/binding-3/a.wav"), scope(1));
        MediaPresentationReducer.Operation operation = reducer.start(7, scope(1));
        // voiceReady counts only after this operation's ticket is accepted, so the message stays
        // LOADING.
        assertFalse("ready needs an accepted ticket", reducer.voiceReady(operation, true, true, true));
        assertEquals(Phase.LOADING, reducer.state(7).phase);
        // Moving to generation 2 stops the message and makes the first operation stale: its ticket
        // and failure are both ignored and the phase stays STOPPED, not ERROR.
        reducer.activate(scope(2));
        assertFalse(reducer.ticket(operation, 200, "audio/wav"));
        assertFalse(reducer.fail(operation));
        assertEquals(Phase.STOPPED, reducer.state(7).phase);

        MediaPresentationReducer.Operation next = reducer.start(7, scope(2));
        // A video type on a voice ticket is refused, and for a current operation that refusal does
        // set ERROR.
        assertFalse(reducer.ticket(next, 200, "video/mp4"));
        assertEquals(Phase.ERROR, reducer.state(7).phase);
    }

    @Test
    public void anotherAccountsPathIsNeverStarted() {
        MediaPresentationReducer reducer = new MediaPresentationReducer();
        // The same scope accepted a user-1 path above; a user-2 path is marked ERROR with a
        // canonical lookup required, and start() returns null.
        MediaPresentationReducer.ViewState state = reducer.register(
                new MediaPresentationReducer.Message(8, "image", "/data/images/user-2/binding-3/a.png"), scope(1));
        assertEquals(Phase.ERROR, state.phase);
        assertTrue(state.canonicalLookupRequired);
        assertNull(reducer.start(8, scope(1)));
        assertFalse(MediaPresentationOwnership.owns(null, null, null, null));
        // Paths missing the binding part, or both user and binding parts, cannot be matched to the
        // scope, so they also need a lookup and are never started.
        for (String unverifiable : new String[] {"/data/images/user-1/a.png", "/data/images/a.png"}) {
            state = reducer.register(new MediaPresentationReducer.Message(9, "image", unverifiable), scope(1));
            assertTrue(unverifiable, state.canonicalLookupRequired);
            assertNull(unverifiable, reducer.start(9, scope(1)));
        }
    }

    @Test
    public void voiceCacheAcceptsOnlyWhole16BitPcmWav() throws Exception {
        byte[] good = wav(16, 320);
        assertEquals(good.length, copyWav(good, good.length));
        // Two more declared bytes than arrive, or a cut at 100 bytes when the header promises 320
        // data bytes, count as an incomplete download rather than a bad file.
        assertThrows(VoiceCache.IncompleteDownloadException.class, () -> copyWav(good, good.length + 2));
        assertThrows(VoiceCache.IncompleteDownloadException.class,
                () -> copyWav(java.util.Arrays.copyOf(good, 100), -1));
        // An 8-bit file and a file with one byte after its data are complete but invalid.
        assertThrows(VoiceCache.InvalidWavException.class, () -> copyWav(wav(8, 320), -1));
        byte[] trailing = java.util.Arrays.copyOf(good, good.length + 1);
        assertThrows(VoiceCache.InvalidWavException.class, () -> copyWav(trailing, -1));

        // After a rejected commit neither the destination nor any other file may remain in the
        // folder.
        File destination = new File(folder.getRoot(), "v.wav");
        assertThrows(VoiceCache.InvalidWavException.class,
                () -> VoiceCache.commitValidatedWav(new ByteArrayInputStream(wav(8, 320)), -1, destination));
        assertFalse("a rejected download leaves nothing behind", destination.exists());
        assertArrayEquals(new String[0], folder.getRoot().list());
    }

    @Test
    public void mediaCacheRefusesFakeVideosAndExecutables() throws Exception {
        // An MP4 whose first box is typed ftyp passes; the same bytes with moov there are refused
        // despite the MP4 name and type.
        byte[] mp4 = "\0\0\0\u0014ftypisom\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(mp4.length, WechatMediaCache.copyValidated(new ByteArrayInputStream(mp4), new ByteArrayOutputStream(),
                mp4.length, WechatMediaCache.Kind.VIDEO, "a.mp4", "video/mp4"));
        byte[] notMp4 = "\0\0\0\u0014moovisom\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(IOException.class, () -> WechatMediaCache.copyValidated(new ByteArrayInputStream(notMp4),
                new ByteArrayOutputStream(), -1, WechatMediaCache.Kind.VIDEO, "a.mp4", "video/mp4"));
        // Bytes starting with MZ, an executable header, are refused even named report.pdf with a
        // PDF type.
        byte[] exe = "MZ\u0090\0 program".getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(IOException.class, () -> WechatMediaCache.copyValidated(new ByteArrayInputStream(exe),
                new ByteArrayOutputStream(), -1, WechatMediaCache.Kind.FILE, "report.pdf", "application/pdf"));
        // safeMime weighs the file name too: an .apk name is refused even as PDF, a generic type
        // on a .pdf name becomes application/pdf, and an unknown extension keeps the generic type.
        assertThrows(IOException.class, () -> WechatMediaCache.safeMime("application/pdf", "report.apk"));
        assertEquals("application/pdf", WechatMediaCache.safeMime("application/octet-stream", "report.pdf"));
        assertEquals("application/octet-stream", WechatMediaCache.safeMime("application/octet-stream", "x.bin"));
    }

    @Test
    public void cacheCleanupDropsTheOldestFilesOverQuota() throws Exception {
        File root = folder.newFolder("media");
        for (int i = 0; i < 4; i++) {
            File file = new File(root, "f" + i);
            Files.write(file.toPath(), new byte[100]);
            assertTrue(file.setLastModified(1_000_000L + i * 1000L));
        }
        // Cleanup keeps 2 of the 4 files and removes by age, so the survivors are f2 and f3, the
        // two latest-modified.
        WechatMediaCache.cleanup(root, 1_010_000L, WechatMediaCache.EXTERNAL_TTL_MS, 2, 1000);
        assertArrayEquals(new String[] {"f2", "f3"}, java.util.Arrays.stream(root.list()).sorted().toArray());
        assertFalse(WechatMediaCache.withinBounds(root, 1, 1000));
    }

    @Test
    public void imagePolicyBoundsSizeLengthAndScheme() throws Exception {
        // Sample size 4 turns 4000 by 3000 into 1000 by 750: the long edge is within 1024 and
        // 750,000 pixels within 1,000,000, while 3 would leave a 1333-pixel edge.
        assertEquals(4, ChatImagePolicy.sampleSize(4000, 3000, 1024, 1_000_000L));
        // A 20,000 by 10 image is refused outright rather than sampled.
        assertThrows(IOException.class, () -> ChatImagePolicy.sampleSize(20_000, 10, 1024, 1_000_000L));
        // readBounded refuses a stream shorter than the length given, and a length one above
        // MAX_COMPRESSED_BYTES even with an empty stream.
        assertThrows(IOException.class, () -> ChatImagePolicy.readBounded(new ByteArrayInputStream(new byte[5]), 10));
        assertThrows(IOException.class, () -> ChatImagePolicy.readBounded(new ByteArrayInputStream(new byte[0]),
                ChatImagePolicy.MAX_COMPRESSED_BYTES + 1));
        assertThrows(IOException.class, () -> ChatImagePolicy.requireHttpsUrl("http://h/a.png"));
    }

    static ChatImagePolicy.Scope imageScope() {
        return new ChatImagePolicy.Scope("https://h", "t", 1, "slot", 3, "alice", 1);
    }

    static final ChatImagePipeline.Message PHOTO = new ChatImagePipeline.Message(1, "image", "received",
            "/data/images/user-1/binding-3/a.png");

    /**
     * The fake HTTP layer records each request as method and URL and answers from answers in
     * order, counting in a one-element array the lambda can change; a request past the last answer
     * throws ArrayIndexOutOfBoundsException. The decoder returns the staged file's byte count, and
     * every scope counts as current.
     */
    ChatImagePipeline pipeline(List<String> requested, ChatImagePipeline.Response... answers) {
        int[] next = {0};
        return new ChatImagePipeline(folder.getRoot(), request -> {
            requested.add(request.method + " " + request.url);
            return answers[next[0]++];
        }, (file, edge, pixels) -> Files.readAllBytes(file.toPath()).length, scope -> true);
    }

    static ChatImagePipeline.Response json(String body) {
        return new ChatImagePipeline.Response(200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void pipelineFetchesOnlySameOriginTicketsAndMapsRefusals() throws Exception {
        List<String> requested = new ArrayList<>();
        String token = "/api/wechat/downloads/abcdefghijklmnopqrstuvwxyz0123456789";
        ChatImagePipeline.Result result = pipeline(requested, json("{\"url\":\"" + token + "\"}"),
                new ChatImagePipeline.Response(200, "image/png", new byte[12])).load(PHOTO, imageScope(), null, 100, 100);
        // 12 is the byte count of the image response, so the whole body reached the decoder.
        assertEquals(12, result.decoded);
        assertEquals("GET https://h" + token, requested.get(1));
        assertArrayEquals("the staged file is removed", new String[0], folder.getRoot().list());

        // A ticket URL on another host ends with an IO error.
        ChatImagePipeline.MediaException foreign = assertThrows(ChatImagePipeline.MediaException.class,
                () -> pipeline(requested, json("{\"url\":\"https://evil" + token + "\"}")).load(PHOTO, imageScope(), null, 100, 100));
        assertEquals(ChatImagePipeline.ErrorCode.IO, foreign.code);
        // A 403 on the ticket request maps to MEDIA_FORBIDDEN.
        ChatImagePipeline.MediaException forbidden = assertThrows(ChatImagePipeline.MediaException.class,
                () -> pipeline(requested, new ChatImagePipeline.Response(403, "", null)).load(PHOTO, imageScope(), null, 100, 100));
        assertEquals(ChatImagePipeline.ErrorCode.MEDIA_FORBIDDEN, forbidden.code);
    }

    @Test
    public void aStaleOrCancelledLoadSendsNoRequest() {
        List<String> requested = new ArrayList<>();
        // The scope check always answers false, so the load must stop as STALE_SCOPE.
        ChatImagePipeline stale = new ChatImagePipeline(folder.getRoot(), request -> {
            requested.add(request.url);
            return null;
        }, (file, edge, pixels) -> file, scope -> false);
        assertEquals(ChatImagePipeline.ErrorCode.STALE_SCOPE, assertThrows(ChatImagePipeline.MediaException.class,
                () -> stale.load(PHOTO, imageScope(), null, 100, 100)).code);
        // A handle cancelled before load() begins ends it as CANCELLED, and neither refusal
        // reaches the HTTP layer.
        ImageTaskHandle handle = new ImageTaskHandle();
        handle.cancel();
        assertEquals(ChatImagePipeline.ErrorCode.CANCELLED, assertThrows(ChatImagePipeline.MediaException.class,
                () -> pipeline(requested).load(PHOTO, imageScope(), handle, 100, 100)).code);
        assertTrue(requested.isEmpty());
    }

    @Test(timeout = 20_000)
    public void cancelEndsAReadFromAStalledServer() throws Exception {
        // Serves HTTPS from the key store in stubs/localhost.p12 on a free port, chosen by passing
        // 0.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // requestReceived tells the test the reader is waiting on the server; release lets the
        // handler return so the server can stop.
        CountDownLatch requestReceived = new CountDownLatch(1), release = new CountDownLatch(1);
        server.createContext("/", exchange -> { // the answer never comes
            requestReceived.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        ImageTaskHandle handle = new ImageTaskHandle();
        // The reader's IOException is the expected end of the cancelled request and is dropped.
        Thread reader = new Thread(() -> {
            try {
                new ChatImagePipeline.UrlHttp().execute(new ChatImagePipeline.Request("GET",
                        "https://localhost:" + server.getAddress().getPort() + "/a.png",
                        Collections.emptyMap(), "", handle));
            } catch (IOException expected) {
            }
        });
        try {
            reader.start();
            requestReceived.await();
            Thread.sleep(300);
            long cancelledAt = System.nanoTime();
            handle.cancel();
            // The join is capped at five seconds; the timing check decides the result, requiring
            // the read to end within one second of cancel.
            reader.join(5_000);
            assertTrue("the blocked read ends at the cancel, not at the read timeout",
                    System.nanoTime() - cancelledAt < 1_000_000_000L);
        } finally {
            // Releases the handler even when an assertion fails, so server.stop can finish and the
            // handler thread stops waiting.
            release.countDown();
            server.stop(0);
        }
    }
}
