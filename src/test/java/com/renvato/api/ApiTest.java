package com.renvato.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brightcove.mobile.mediaapi.model.Video;
import com.renvato.ServerTestSupport;
import com.renvato.api.brightcove.BrightcoveApi;
import com.renvato.api.model.Comment;
import com.renvato.api.response.AppDataResponse;
import com.renvato.api.response.CommentsResponse;
import com.renvato.api.response.LiveStoriesResponse;
import com.renvato.api.response.PostCommentResponse;
import com.renvato.app.util.ServerClock;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
    public void commentsAndLiveStoriesAreOnlyTheNewerOnesAndAPostedCommentComesBack() throws Exception {
        Captured<CommentsResponse> all = new Captured<>();
        RedBullApi.Event.comments(101, 0, all);
        Captured<CommentsResponse> newer = new Captured<>();
        RedBullApi.Event.comments(101, 1, newer);
        Captured<LiveStoriesResponse> stories = new Captured<>();
        RedBullApi.Event.liveStories(101, 2001, stories);
        waitFor(() -> all.isDone() && newer.isDone() && stories.isDone());

        assertTrue(ids(all.response).containsAll(List.of(1, 2)));
        assertFalse(ids(newer.response).contains(1));
        assertEquals(840000, newer.response.get(0).getTimestamp());
        assertEquals(1, stories.response.size());
        assertEquals(2002, stories.response.get(0).getId());

        Captured<PostCommentResponse> posted = new Captured<>();
        RedBullApi.Event.comment(101, 65400, "Go crew four", "facebook", "Test User", "token", posted);
        waitFor(posted::isDone);
        assertTrue(posted.response.isOk());
        assertEquals("Go crew four", posted.response.getCommentBody().getValue());
        assertEquals(65, posted.response.getCommentTimestamp().getValue());

        Captured<CommentsResponse> next = new Captured<>();
        RedBullApi.Event.comments(101, posted.response.getCid() - 1, next);
        waitFor(next::isDone);
        Comment comment = next.response.get(0);
        assertEquals(posted.response.getCid(), comment.getId());
        assertEquals("Test User", comment.getAuthor());
        assertEquals(65000, comment.getTimestamp());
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
    public void storePageGivesItsSoftwareVersion() throws Exception {
        Captured<AppDataResponse> store = new Captured<>();
        GooglePlayApi.getAppData(store);
        waitFor(store::isDone);

        assertEquals("1.1", store.response.getSoftwareVersion());
        Context app = RuntimeEnvironment.getApplication();
        assertNotEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, store.response.getSoftwareVersion());
    }

    @Test
    public void brightcoveLooksUpRenditionsAndThumbnails() throws Exception {
        List<Object> answers = new ArrayList<>();
        BrightcoveApi.getInstance().getVideoById(4012345678001L, new BrightcoveApi.BrightcoveResponseListener() {
            public void onResponse(Video video) {
                answers.add(video);
            }

            public void onError() {
                answers.add("error");
            }
        });
        waitFor(() -> answers.size() == 1);
        BrightcoveApi.getInstance().getThumbnailUrlById(4012345678001L, new BrightcoveApi.ThumbnailUrlResponseListener() {
            public void onResponse(String url) {
                answers.add(url);
            }

            public void onError() {
                answers.add("error");
            }
        });
        waitFor(() -> answers.size() == 2);

        Video video = (Video) answers.get(0);
        assertEquals(4, video.getRenditions().size());
        assertEquals(540, video.getRenditions().get(1).getFrameHeight());
        assertEquals(StubServer.BASE_URL + "video/4012345678001_540.mp4", video.getRenditions().get(1).getUrl());
        assertEquals(StubServer.BASE_URL + "images/thumb.png", answers.get(1));
    }

    private static List<Integer> ids(List<Comment> comments) {
        List<Integer> ids = new ArrayList<>();
        for (Comment comment : comments) {
            ids.add(comment.getId());
        }
        return ids;
    }
}
