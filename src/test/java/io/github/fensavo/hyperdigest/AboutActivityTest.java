/*
 * Tests the about screen's update check and the ReleaseUpdate helpers behind it. A local
 * HttpServer returns whatever JSON the releaseList field holds, and the
 * hyperdigest.release_list_url system property points the screen at that server. check() swaps the
 * list, clicks the update row, waits with SettingsScreensTest.settle and reads back every visible
 * text. The other two tests call ReleaseUpdate.fromRelease, parseNotes and parseInline directly,
 * on JSON built by release().
 */
package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /**
     * Written on the test thread and read on the server's handler thread, so volatile makes each
     * new list visible to the next request.
     */
    private volatile String releaseList;

    /**
     * Builds one release with a single uploaded asset whose download URL lies under
     * ReleaseUpdate.REPO_URL's release path for the tag. Tag and body are pasted into the JSON as
     * they are, so a body must arrive already escaped, as the "\\n" in the first test does.
     */
    private static String release(String tag, String body) {
        return "{\"tag_name\":\"" + tag + "\",\"draft\":false,\"prerelease\":false,\"body\":\""
                + body + "\",\"assets\":[{\"name\":\"app.apk\",\"state\":\"uploaded\",\"size\":10,"
                + "\"browser_download_url\":\"" + ReleaseUpdate.REPO_URL + "/releases/download/"
                + tag + "/app.apk\"}]}";
    }

    /**
     * Walks the subtree depth first and adds the text of each visible TextView, one per line. Only
     * TextViews are checked for visibility: a ViewGroup's children are walked whatever the group's
     * own visibility. ModelDownloadTest also uses this on a single row.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView text && view.getVisibility() == View.VISIBLE) {
            out.append(text.getText()).append('\n');
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) out.append(texts(group.getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * The list must be set before the click, because the click starts the fetch; the return value
     * is the whole content view's text after settle().
     */
    private String check(Activity about, String list) throws InterruptedException {
        releaseList = list;
        SettingsScreensTest.row(about.findViewById(android.R.id.content), "检查更新").performClick();
        SettingsScreensTest.settle();
        return texts(about.findViewById(android.R.id.content));
    }

    @Test
    public void checkShowsANewerVersionWithNotesOrSaysUpToDate() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL;
        // backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/releases", exchange -> {
            byte[] body = releaseList.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The property is cleared in finally so that later tests in the same JVM don't fetch from
        // a stopped server.
        System.setProperty("hyperdigest.release_list_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/releases");
        try {
            Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            // The body carries a JSON \n escape, so the notes decode to two lines, a heading and a
            // list item. Checking for "Faster summaries" makes sure the ** markers were consumed
            // and not shown.
            String shown = check(about, "[" + release("v2.7.0", "## Changes\\n- **Faster** summaries") + "]");
            assertTrue(shown, shown.contains("新版本 v2.7.0") && shown.contains("Changes")
                    && shown.contains("Faster summaries") && shown.contains("下载更新"));
            // v2.6.0 is expected not to count as newer here, so the screen must report that it is
            // up to date and offer no download.
            shown = check(about, "[" + release("v2.6.0", "same") + "]");
            assertTrue(shown, shown.contains("已是最新版本") && !shown.contains("下载更新"));
            // A body that isn't a JSON array must end in the failure text on screen and not in an
            // exception.
            shown = check(about, "{not a list");
            assertTrue(shown, shown.contains("检查失败"));
        } finally {
            server.stop(0);
            System.clearProperty("hyperdigest.release_list_url");
        }
    }

    @Test
    public void versionsCompareByNumberAndSuffix() throws Exception {
        // 2.10.0 beats 2.9.9, so the version parts compare as numbers; as text, "10" would sort
        // before "9".
        assertEquals("v2.10.0", ReleaseUpdate.fromRelease(
                new JSONObject(release("v2.10.0", "")), "2.9.9").tag);
        assertNull(ReleaseUpdate.fromRelease(new JSONObject(release("v2.6.0", "")), "2.6.0"));
        assertNull(ReleaseUpdate.fromRelease(new JSONObject(release("v2.5.9", "")), "2.6.0"));
        // Equal numbers with a suffix only on the installed side: 2.6.0 counts as newer than
        // 2.6.0-beta.1.
        assertEquals("v2.6.0", ReleaseUpdate.fromRelease(
                new JSONObject(release("v2.6.0", "")), "2.6.0-beta.1").tag);
        // With the tag v2.7.0-rc1, fromRelease throws JSONException and does not return null.
        assertThrows(JSONException.class, () -> ReleaseUpdate.fromRelease(
                new JSONObject(release("v2.7.0-rc1", "")), "2.6.0"));
        // An asset outside this repository's download path is not offered.
        JSONObject foreign = new JSONObject(release("v2.7.0", ""));
        // Only the asset URL changes, so fromRelease still returns an update and only its
        // downloadUrl is null.
        foreign.getJSONArray("assets").getJSONObject(0)
                .put("browser_download_url", "https://example.org/app.apk");
        assertNull(ReleaseUpdate.fromRelease(foreign, "2.6.0").downloadUrl);
    }

    @Test
    public void notesSplitIntoBlocksWithInlineStyles() {
        // The expected order is heading, numbered item, bullet item, quote, divider and paragraph.
        // "1. first" and the bullet line sit on adjacent lines, yet they become separate blocks 1
        // and 2.
        List<ReleaseUpdate.NoteBlock> blocks = ReleaseUpdate.parseNotes(
                "# Title\n\n1. first\n- **bold** and `code`\n\n> quoted\n\n---\nplain");
        assertEquals(ReleaseUpdate.NoteBlockType.HEADING, blocks.get(0).type());
        assertEquals(1, blocks.get(0).level());
        assertEquals("1.", blocks.get(1).marker());
        List<ReleaseUpdate.InlineSpan> spans = blocks.get(2).spans();
        // In "**bold** and `code`", the first span is the bold word and the last span is the code,
        // with plain text between them.
        assertEquals(new ReleaseUpdate.InlineSpan(ReleaseUpdate.InlineStyle.BOLD, "bold"), spans.get(0));
        assertEquals(new ReleaseUpdate.InlineSpan(ReleaseUpdate.InlineStyle.CODE, "code"),
                spans.get(spans.size() - 1));
        assertEquals(ReleaseUpdate.NoteBlockType.QUOTE, blocks.get(3).type());
        assertEquals(ReleaseUpdate.NoteBlockType.DIVIDER, blocks.get(4).type());
        assertEquals(ReleaseUpdate.NoteBlockType.PARAGRAPH, blocks.get(5).type());
        // A bracketed link keeps only its label and merges with the plain text after it, so the
        // input gives a single PLAIN span "a b".
        assertEquals(List.of(new ReleaseUpdate.InlineSpan(ReleaseUpdate.InlineStyle.PLAIN, "a b")),
                ReleaseUpdate.parseInline("[a](https://x) b"));
    }
}
