package com.renvato.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvato.ServerTestSupport;
import com.renvato.api.model.Video;
import com.renvato.api.parser.SSJsonParser;
import com.renvato.app.util.ServerClock;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Future;

import org.junit.Test;

import se.evrato.communicator.request.FakeFuture;
import se.evrato.communicator.response.FileResponse;
import stubs.server.StubServer;

public class ApiTest extends ServerTestSupport {

    @Test
    public void serverClockSyncTakesTheServersTime() throws Exception {
        ServerClock.sync();
        waitFor(ServerClock::isInitiated);

        // The server's clock runs ahead of the machine's and sends whole seconds.
        assertEquals(StubServer.CLOCK_AHEAD_MILLIS, ServerClock.getTimeOffset(), 1500);
    }

    @Test
    public void getFileDownloadsOnceThenServesTheCachedFile() throws Exception {
        String url = StubServer.BASE_URL + "images/story.png?getFile";
        Captured<FileResponse> first = new Captured<>();
        assertFalse(RedBullApi.getFile(url, first) instanceof FakeFuture);
        waitFor(first::isDone);
        byte[] served;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("stub-server/images/story.png")) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(first.response.getFile().toPath()));

        Captured<FileResponse> second = new Captured<>();
        Future<FileResponse> cached = RedBullApi.getFile(url, second);
        waitFor(second::isDone);
        assertTrue(cached instanceof FakeFuture);
        assertEquals(first.response.getFile(), second.response.getFile());
    }

    @Test
    public void aFailedRequestReachesOnError() throws Exception {
        Captured<FileResponse> failed = new Captured<>();
        RedBullApi.getFile("http://localhost:1/nothing.png", failed);
        waitFor(failed::isDone);

        assertNull(failed.response);
        assertNotNull(failed.error);
        assertFalse(RedBullApi.isFileCached("http://localhost:1/nothing.png"));
    }

    @Test
    public void aVideoReadFromItsRootNameKeepsItsUrls() throws Exception {
        Video video = new SSJsonParser().getObjectMapper().readValue(
                "{\"Video\": {\"video_id\": \"7\", \"video_urls\": {\"384x216\": \"http://localhost/7_216.mp4\"}}}", Video.class);

        assertEquals("7", video.getVideoId());
        assertEquals("http://localhost/7_216.mp4", video.getVideoUrls().get("384x216"));
    }
}
