/*
 * Drives the API and communicator code against the stub server that ServerTestSupport starts,
 * waiting for each answer with waitFor on a Captured listener; waitFor idles the main looper, so
 * listener calls posted there get to run. Three tests build their own Communicator instead of
 * going through RedBullApi. fetch and served are shared helpers: a stored file is compared byte
 * for byte with the stub server's resource. Two tests set StubServer.DROP_ONCE_PROPERTY so one
 * answer for a path is broken off, then check that nothing partial is kept and the next request
 * gets the whole file.
 */
package com.renvato.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvato.ServerTestSupport;
import com.renvato.api.model.Video;
import com.renvato.api.parser.SSJsonParser;
import com.renvato.api.response.ServerTimestampResponse;
import com.renvato.app.graphics.RoundBitmapProcessor;
import com.renvato.app.util.ServerClock;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import se.evrato.communicator.Communicator;
import se.evrato.communicator.ResponseParser;
import se.evrato.communicator.cache.IOManager;
import se.evrato.communicator.request.DefaultRequest;
import se.evrato.communicator.request.FakeFuture;
import se.evrato.communicator.response.FileResponse;
import se.evrato.communicator.response.Status;
import se.evrato.communicator.response.StringResponse;
import se.evrato.communicator.responseparser.FileResponseParser;
import se.evrato.communicator.responseparser.JsonResponseParser;
import se.evrato.communicator.responseparser.ProcessedBitmapResponseParser;
import stubs.server.StubServer;

public class ApiTest extends ServerTestSupport {

    @Test
    public void serverClockSyncTakesTheServersTime() throws Exception {
        ServerClock.sync();
        // sync is answered in the background, so the test idles the main looper until the clock
        // reports it is set.
        waitFor(ServerClock::isInitiated);

        // The server's clock runs ahead of the machine's and sends whole seconds.
        assertEquals(StubServer.CLOCK_AHEAD_MILLIS, ServerClock.getTimeOffset(), 1500);
    }

    @Test
    public void getFileDownloadsOnceThenServesTheCachedFile() throws Exception {
        // The query makes this a URL that no other test requests, so nothing for it is cached when
        // the test starts.
        String url = StubServer.BASE_URL + "images/story.png?getFile";
        Captured<FileResponse> first = new Captured<>();
        // Nothing is cached yet, so the first call must start a real request rather than hand back
        // a FakeFuture.
        assertFalse(RedBullApi.getFile(url, first) instanceof FakeFuture);
        waitFor(first::isDone);
        assertArrayEquals(served("story.png"), Files.readAllBytes(first.response.getFile().toPath()));

        Captured<FileResponse> second = new Captured<>();
        Future<FileResponse> cached = RedBullApi.getFile(url, second);
        waitFor(second::isDone);
        // The second call is answered from the cache: its Future is already done, and both answers
        // name the same file.
        assertTrue(cached instanceof FakeFuture);
        assertEquals(first.response.getFile(), second.response.getFile());
    }

    @Test
    public void aFailedRequestReachesOnError() throws Exception {
        Captured<FileResponse> failed = new Captured<>();
        // The test counts on nothing answering on port 1 of localhost, so the listener gets
        // onError and no response.
        RedBullApi.getFile("http://localhost:1/nothing.png", failed);
        waitFor(failed::isDone);

        assertNull(failed.response);
        assertNotNull(failed.error);
        // A failed download must not leave the URL marked as cached.
        assertFalse(RedBullApi.isFileCached("http://localhost:1/nothing.png"));
    }

    @Test
    public void aVideoReadFromItsRootNameKeepsItsUrls() throws Exception {
        // The JSON wraps the object in a "Video" root, and the test checks that the parser's
        // mapper unwraps it by that name.
        Video video = new SSJsonParser().getObjectMapper().readValue(
                "{\"Video\": {\"video_id\": \"7\", \"video_urls\": {\"384x216\": \"http://localhost/7_216.mp4\"}}}", Video.class);

        assertEquals("7", video.getVideoId());
        assertEquals("http://localhost/7_216.mp4", video.getVideoUrls().get("384x216"));
    }

    /**
     * A download broken off leaves no file that passes for cached, and the next request gets the
     * whole image.
     */
    @Test
    public void aDownloadBrokenOffIsNotKeptAsTheFile() throws Exception {
        String url = StubServer.BASE_URL + "images/story.png?brokenOff";
        // Tells the stub server to break off the next answer for this path, once.
        System.setProperty(StubServer.DROP_ONCE_PROPERTY, "/images/story.png");
        Captured<FileResponse> broken = new Captured<>();
        RedBullApi.getFile(url, broken);
        waitFor(broken::isDone);
        // The broken-off download still reaches onResponse, with a status that isn't OK; Captured
        // counts either callback as done.
        assertFalse(broken.response.isOk());
        assertFalse(RedBullApi.isFileCached(url));

        Captured<FileResponse> whole = new Captured<>();
        // The drop was used up, so this answer comes whole and must be fetched again rather than
        // taken from a partial file.
        RedBullApi.getFile(url, whole);
        waitFor(whole::isDone);
        assertArrayEquals(served("story.png"), Files.readAllBytes(whole.response.getFile().toPath()));
    }

    /**
     * A request made on another thread waits for the main thread to start it holding no lock, so
     * a request the main thread makes meanwhile goes out, and both are answered.
     */
    @Test
    public void aRequestFromAnotherThreadLetsTheMainThreadRequestMeanwhile() throws Exception {
        Captured<ServerTimestampResponse> background = new Captured<>();
        Thread thread = new Thread(() -> RedBullApi.Server.timestamp(background));
        thread.start();
        // Spins until the background thread parks in a wait, which is where its request waits for
        // the main thread to start it.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        // Asks the JVM which monitors the waiting thread holds; there must be none, or the
        // main-thread request below could block on the same lock.
        assertEquals(0, ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {thread.getId()}, true, false)[0].getLockedMonitors().length);

        Captured<ServerTimestampResponse> main = new Captured<>();
        RedBullApi.Server.timestamp(main);
        // waitFor idles the main looper, which both requests need before either is answered.
        waitFor(() -> background.isDone() && main.isDone());
        assertNotNull(background.response);
        assertNotNull(main.response);
    }

    /**
     * A request that could not start (its executor is shut down) does not hold up the next equal
     * request.
     */
    @Test
    public void aRequestThatCouldNotStartIsStartedByTheNextEqualOne() throws Exception {
        Communicator communicator = new Communicator(RuntimeEnvironment.getApplication(), 1, false);
        HttpGet get = new HttpGet(StubServer.BASE_URL + "server/timestamp");
        ExecutorService shutDown = Executors.newSingleThreadExecutor();
        // A shut-down executor rejects every task, so execute fails at once and the error reaches
        // the listener before the assert, with no waitFor.
        shutDown.shutdown();
        Captured<ServerTimestampResponse> refused = new Captured<>();
        communicator.execute(new DefaultRequest.Builder<ServerTimestampResponse>(get, ServerTimestampResponse.class, new JsonResponseParser())
                .setExecutor(shutDown).setListener(refused).build());
        assertTrue(refused.error instanceof RejectedExecutionException);

        Captured<ServerTimestampResponse> again = new Captured<>();
        // Same HttpGet, so this is the equal request; without setExecutor the refused executor is
        // not used, and this request must not be held up behind the refused one.
        communicator.execute(new DefaultRequest.Builder<ServerTimestampResponse>(get, ServerTimestampResponse.class, new JsonResponseParser())
                .setListener(again).build());
        waitFor(again::isDone);
        assertNotNull(again.response);
    }

    /**
     * Processed images are stored only whole: an error answer, an answer that is no image and one
     * broken off leave no file that the next request would take for the image.
     */
    @Test
    public void processedImagesAreStoredOnlyWhole() throws Exception {
        Communicator communicator = new Communicator(RuntimeEnvironment.getApplication(), 1, false);
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "processed");
        ProcessedBitmapResponseParser plain = new ProcessedBitmapResponseParser(dir, "");
        ProcessedBitmapResponseParser round = new ProcessedBitmapResponseParser(dir, "", new RoundBitmapProcessor());
        // Run twice, so that a wrong file stored on the first pass would show up as a non-null
        // answer on the second: a missing image and a path that serves no image must both give no
        // file each time.
        for (int i = 0; i < 2; i++) {
            assertNull(fetch(communicator, plain, "images/none.png"));
            assertNull(fetch(communicator, round, "store/apps/details"));
        }
        // Breaks off only the first logo answer; the fetch right after must then return the whole
        // file, not whatever the broken one left.
        System.setProperty(StubServer.DROP_ONCE_PROPERTY, "/images/logo.png");
        assertNull(fetch(communicator, plain, "images/logo.png"));
        assertArrayEquals(served("logo.png"), Files.readAllBytes(fetch(communicator, plain, "images/logo.png").toPath()));
    }

    /**
     * A request for a file stored meanwhile (an equal one was answered first) lets its connection
     * go, so that more of them than the pool holds are all answered.
     */
    @Test
    public void aFileAlreadyStoredLetsItsConnectionGo() throws Exception {
        Communicator communicator = new Communicator(RuntimeEnvironment.getApplication(), 1, false);
        FileResponseParser parser = new FileResponseParser(new File(RuntimeEnvironment.getApplication().getCacheDir(), "stored"), "", false, 1);
        // Each of the 25 requests for one file waits for its answer before the next goes out, so
        // any request that kept its connection would leave later ones waiting for a free one.
        for (int i = 0; i < 25; i++) {
            assertArrayEquals(served("logo.png"), Files.readAllBytes(fetch(communicator, parser, "images/logo.png").toPath()));
        }
    }

    @Test
    public void aStringResponseKeepsItsStatus() {
        // The status alone decides isOk, even with a null body.
        assertTrue(new StringResponse(null, Status.SUCCESS).isOk());
        assertFalse(new StringResponse(null, Status.CONNECTION_ERROR).isOk());
    }

    /** A text file reads back whole, also where a character's bytes fall in two reads. */
    @Test
    public void aTextFileReadsBackAsWritten() {
        Context context = RuntimeEnvironment.getApplication();
        // In UTF-8, 1023 one-byte characters put the first é's two bytes at offsets 1023 and 1024,
        // so a reader working in 1024-byte blocks gets them in two reads.
        String text = "a".repeat(1023) + "\u00e9t\u00e9";
        IOManager.writeToFile(context, "text", text);
        assertEquals(text, IOManager.readFromFile(context, "text"));
    }

    /** The file a request through the parser gives, or null when it gives none. */
    private static File fetch(Communicator communicator, ResponseParser parser, String path) throws Exception {
        Captured<FileResponse> got = new Captured<>();
        communicator.execute(new DefaultRequest.Builder<FileResponse>(new HttpGet(StubServer.BASE_URL + path), FileResponse.class, parser)
                .setListener(got).build());
        waitFor(got::isDone);
        // A response that isn't OK counts as no file, as does an error, so callers can assertNull
        // in either case.
        return got.response != null && got.response.isOk() ? got.response.getFile() : null;
    }

    private static byte[] served(String image) throws Exception {
        // Reads the copy of the image under stub-server/images on the test classpath, to compare
        // downloads with byte for byte.
        try (InputStream in = ApiTest.class.getClassLoader().getResourceAsStream("stub-server/images/" + image)) {
            return in.readAllBytes();
        }
    }
}
