/*
 * Checks the repository's GitHub releases for a version newer than the installed one, turns the
 * release-note Markdown into display blocks, and hands the chosen APK to the system
 * DownloadManager. check fetches the release list and passes each entry to fromRelease, which
 * compares versions, cleans the notes with cleanNotes and picks an asset. parseNotes then splits
 * those cleaned notes into NoteBlock records, and parseInline turns each block's text into styled
 * spans. download takes an update that has an asset and either reports a matching transfer or
 * enqueues a new one.
 */
package io.github.fensavo.hyperdigest;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReleaseUpdate {
    /**
     * Used by fromRelease to build the path that an asset's download URL must begin with.
     */
    static final String REPO_URL = "https://github.com/example-dev/LocalAiNotif-For-HyperOS";
    private static final String REPOSITORY = "example-dev/LocalAiNotif-For-HyperOS";
    /**
     * Asks for up to 30 releases instead of only the latest, so check can skip prereleases, drafts
     * and unparsable tags and still reach an older release that qualifies. The system property
     * hyperdigest.release_list_url points it elsewhere, such as a server on this machine.
     */
    private static final String LATEST_URL =
        "https://api.github.com/repos/" + REPOSITORY + "/releases?per_page=30";
    /**
     * A tag must be exactly three dot-separated numbers with an optional leading v; any suffix
     * makes fromRelease reject the release.
     */
    private static final Pattern VERSION = Pattern.compile("v?(\\d+)\\.(\\d+)\\.(\\d+)");
    /**
     * The installed version may carry a hyphen suffix such as -beta.1, captured in group 4, so
     * that 1.4.0 counts as newer than 1.4.0-beta.1.
     */
    private static final Pattern INSTALLED_VERSION =
        Pattern.compile("v?(\\d+)\\.(\\d+)\\.(\\d+)(-[0-9A-Za-z.-]+)?");
    /**
     * Lazy and DOTALL, so each comment is removed up to its own closing marker even when it spans
     * lines, not up to the last marker in the notes.
     */
    private static final Pattern HTML_COMMENT =
        Pattern.compile("<!--.*?-->", Pattern.DOTALL);
    /**
     * Matches only a level 1 to 3 heading whose whole text is the fixed install-section title.
     */
    private static final Pattern INSTALL_SECTION_HEADING =
        Pattern.compile("^#{1,3}[ \\t]+选择安装包[ \\t]*$");
    /**
     * Group 1 holds the hashes that give the level and group 2 the text; a trailing run of closing
     * hashes is kept out of group 2.
     */
    private static final Pattern ANY_HEADING =
        Pattern.compile("^(#{1,6})[ \\t]+(.+?)(?:[ \\t]+#+)?$");
    /**
     * Group 1 is the indent, group 2 a -, * or + bullet, group 3 the number of an ordered item,
     * and group 4 the item text.
     */
    private static final Pattern LIST_ITEM =
        Pattern.compile("^([ \\t]*)(?:([-*+])|(\\d+)\\.)[ \\t]+(.+)$");
    private static final Pattern BLOCKQUOTE = Pattern.compile("^>[ \\t]?(.*)$");
    /**
     * Only the five kinds that alertLabel translates are recognised, and only when the marker is
     * the whole quoted text.
     */
    private static final Pattern GITHUB_ALERT =
        Pattern.compile("^\\[!(IMPORTANT|NOTE|TIP|WARNING|CAUTION)\\]$");
    /**
     * Three or more of one character among -, * and _, optionally spaced, so "- - -" is a rule.
     */
    private static final Pattern HORIZONTAL_RULE =
        Pattern.compile("^(?:-[ \\t]*){3,}$|^(?:\\*[ \\t]*){3,}$|^(?:_[ \\t]*){3,}$");
    /**
     * The line that closes the install section; cleanNotes drops it together with the section.
     */
    private static final String INSTALL_SECTION_FOOTER = "两者功能、包名和正式签名相同，选择一个安装即可。";
    private static final int MAX_NOTES_LENGTH = 16384;

    /**
     * All five are set by fromRelease; apkName and downloadUrl are null and size is 0 when a newer
     * release has no usable APK asset.
     */
    final String tag;
    final String apkName;
    final String downloadUrl;
    final long size;
    final String notes;

    private ReleaseUpdate(String tag, String apkName, String downloadUrl, long size, String notes) {
        this.tag = tag;
        this.apkName = apkName;
        this.downloadUrl = downloadUrl;
        this.size = size;
        // Keeps notes non-null, so callers can pass it straight to parseNotes.
        this.notes = notes == null ? "" : notes;
    }

    /**
     * Returns the first release in the API's returned order that is newer than installedVersion,
     * or null when none is newer. It throws IOException on network failure and JSONException when
     * the response is not a JSON array.
     */
    static ReleaseUpdate check(String installedVersion) throws IOException, JSONException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(System.getProperty("hyperdigest.release_list_url", LATEST_URL))
                .openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", "HyperDigest/" + installedVersion);

            String body;
            try (InputStream in = connection.getInputStream()) {
                // Reads the whole response before parsing; a non-2xx status makes getInputStream
                // throw IOException.
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

            JSONArray releases = new JSONArray(body);
            // Only an exact x.y.z install skips prereleases; an install with a suffix or a leading
            // v is offered prereleases too.
            boolean stableInstalled = installedVersion.matches("\\d+\\.\\d+\\.\\d+");
            for (int i = 0; i < releases.length(); i++) {
                JSONObject release = releases.getJSONObject(i);
                if (stableInstalled && release.optBoolean("prerelease")) continue;
                try {
                    ReleaseUpdate update = fromRelease(release, installedVersion);
                    // fromRelease returns null for a release that is not newer, so the loop moves
                    // on to the next entry instead of stopping.
                    if (update != null) return update;
                } catch (JSONException ignored) {
                    // Skip drafts and malformed releases and keep searching older ones.
                }
            }
            return null;
        } finally {
            // Runs on every path, including exceptions thrown while reading or parsing.
            connection.disconnect();
        }
    }

    /**
     * Returns null when the tag is not newer than installedVersion and throws JSONException for
     * drafts, missing fields or unrecognised versions. Otherwise it builds an update from the
     * first qualifying APK asset, or an update without an asset.
     */
    static ReleaseUpdate fromRelease(JSONObject release, String installedVersion)
        throws JSONException {
        String tag = release.getString("tag_name");
        if (release.getBoolean("draft")) throw new JSONException("Expected a published release");

        Matcher latest = VERSION.matcher(tag);
        if (installedVersion == null) throw new JSONException("Unrecognized release version");
        Matcher installed = INSTALLED_VERSION.matcher(installedVersion);
        if (!latest.matches() || !installed.matches()) {
            throw new JSONException("Unrecognized release version");
        }

        // Compares major, then minor, then patch, stopping at the first field that differs.
        // Example: tag v1.4.0 against 1.3.9 gives 0, then 1, so the release is newer.
        int comparison = 0;
        for (int field = 1; field <= 3 && comparison == 0; field++) {
            comparison = Integer.compare(
                Integer.parseInt(latest.group(field)),
                Integer.parseInt(installed.group(field))
            );
        }
        // Equal numbers mean "not newer" unless the install has a suffix. Example: 1.4.0-beta.1
        // against tag v1.4.0 gives comparison 0 with group 4 set, so the stable release is
        // offered.
        if (comparison < 0 || comparison == 0 && installed.group(4) == null) return null;
        // A JSON null body would otherwise come back from optString as the text "null".
        String notes = cleanNotes(release.isNull("body") ? "" : release.optString("body", ""));

        String version = tag.startsWith("v") ? tag.substring(1) : tag;
        // Built from the raw tag, leading v included, as it appears in the release's download
        // path.
        String trustedPrefix = REPO_URL + "/releases/download/" + tag + "/";
        JSONArray assets = release.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.getJSONObject(i);
            String name = asset.optString("name");
            String url = asset.optString("browser_download_url");
            // An asset qualifies only if it is a signed-looking .apk in the uploaded state, served
            // from this repository's download path for this tag, with a positive size.
            if (name.endsWith(".apk") && !name.contains("-unsigned")
                && "uploaded".equals(asset.optString("state")) && url.startsWith(trustedPrefix)
                && asset.optLong("size") > 0) {
                return new ReleaseUpdate(
                    tag, name, url, asset.getLong("size"), notes
                );
            }
        }

        // A newer release without a qualifying asset still yields an update, so its notes can be
        // shown.
        return new ReleaseUpdate(tag, null, null, 0, notes);
    }

    /**
     * Normalises line endings, strips HTML comments and the install-selection section, trims blank
     * lines at both ends and caps the length. Returns "" for null, empty or all-blank input.
     */
    static String cleanNotes(String notes) {
        if (notes == null || notes.isEmpty()) return "";
        String normalized = notes.replace("\r\n", "\n").replace('\r', '\n');
        normalized = HTML_COMMENT.matcher(normalized).replaceAll("");
        // The -1 limit keeps trailing empty lines, which the blank-line trim below removes anyway.
        String[] lines = normalized.split("\n", -1);
        ArrayList<String> kept = new ArrayList<>(lines.length);
        boolean removingInstallSelection = false;
        for (String line : lines) {
            String trimmed = line.trim();
            // While inside the install section, every line is dropped until the footer line (also
            // dropped) or the next heading.
            if (removingInstallSelection) {
                if (INSTALL_SECTION_FOOTER.equals(trimmed)) {
                    removingInstallSelection = false;
                    continue;
                }
                // A heading ends the section and falls through, so it is kept, and it may itself
                // start another install section.
                if (ANY_HEADING.matcher(trimmed).matches()) {
                    removingInstallSelection = false;
                } else {
                    continue;
                }
            }
            if (INSTALL_SECTION_HEADING.matcher(trimmed).matches()) {
                removingInstallSelection = true;
                continue;
            }
            kept.add(line);
        }

        // first and last bound the kept lines after leading and trailing blank lines are skipped;
        // last is exclusive.
        int first = 0;
        while (first < kept.size() && kept.get(first).trim().isEmpty()) first++;
        int last = kept.size();
        while (last > first && kept.get(last - 1).trim().isEmpty()) last--;
        if (first >= last) return "";

        StringBuilder cleaned = new StringBuilder();
        for (int i = first; i < last; i++) {
            if (i > first) cleaned.append('\n');
            cleaned.append(kept.get(i));
        }
        if (cleaned.length() > MAX_NOTES_LENGTH) {
            // Prefers to cut at a line break. Example: with the last newline before 16384 at
            // 12000, the text becomes 12000 chars plus "\n…". If no newline lies past 8192,
            // including when lastIndexOf returns -1, the cut is at 16384 and may split a line.
            int boundary = cleaned.lastIndexOf("\n", MAX_NOTES_LENGTH);
            cleaned.setLength(boundary > MAX_NOTES_LENGTH / 2 ? boundary : MAX_NOTES_LENGTH);
            cleaned.append("\n…");
        }
        return cleaned.toString();
    }

    /**
     * Splits cleaned notes into blocks line by line: fenced code, dividers, headings, quotes, list
     * items and paragraphs, tested in that order. Consecutive plain lines join into one paragraph,
     * and blank lines or any other block end it.
     */
    static List<NoteBlock> parseNotes(String notes) {
        if (notes == null || notes.isEmpty()) return Collections.emptyList();
        String[] lines = notes.split("\n", -1);
        List<NoteBlock> blocks = new ArrayList<>();
        StringBuilder paragraph = new StringBuilder();
        // Indent of the first nested item in the current list, or -1 when no list item is nested;
        // used to choose between levels 1 and 2.
        int firstNestedIndent = -1;
        boolean inCodeFence = false;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.trim();
            // Any line starting with three backticks toggles the fence; the fence line itself and
            // any language name after it are dropped.
            if (trimmed.startsWith("```")) {
                flushParagraph(paragraph, blocks);
                inCodeFence = !inCodeFence;
                firstNestedIndent = -1;
                continue;
            }
            if (inCodeFence) {
                // Each non-empty fenced line becomes its own level 1 PARAGRAPH with a single CODE
                // span; indentation is trimmed away and blank lines inside the fence are dropped.
                if (!trimmed.isEmpty()) {
                    blocks.add(new NoteBlock(
                        NoteBlockType.PARAGRAPH,
                        1,
                        null,
                        List.of(new InlineSpan(InlineStyle.CODE, trimmed))
                    ));
                }
                continue;
            }
            if (trimmed.isEmpty()) {
                flushParagraph(paragraph, blocks);
                continue;
            }
            // Checked before list items, because "- - -" would also match LIST_ITEM.
            if (HORIZONTAL_RULE.matcher(trimmed).matches()) {
                flushParagraph(paragraph, blocks);
                // No divider at the start or straight after another divider; trailing ones are
                // removed after the loop.
                if (!blocks.isEmpty()
                    && blocks.get(blocks.size() - 1).type() != NoteBlockType.DIVIDER) {
                    blocks.add(new NoteBlock(NoteBlockType.DIVIDER, 0, null, Collections.emptyList()));
                }
                firstNestedIndent = -1;
                continue;
            }

            Matcher heading = ANY_HEADING.matcher(trimmed);
            if (heading.matches()) {
                flushParagraph(paragraph, blocks);
                firstNestedIndent = -1;
                blocks.add(new NoteBlock(
                    NoteBlockType.HEADING,
                    heading.group(1).length(),
                    null,
                    parseInline(heading.group(2).trim())
                ));
                continue;
            }
            Matcher quote = BLOCKQUOTE.matcher(trimmed);
            // Each quoted line becomes its own QUOTE block; a bare ">" line produces nothing.
            if (quote.matches()) {
                flushParagraph(paragraph, blocks);
                firstNestedIndent = -1;
                String quoted = quote.group(1).trim();
                if (!quoted.isEmpty()) {
                    Matcher alert = GITHUB_ALERT.matcher(quoted);
                    // An alert marker becomes a bold translated label. Example: "> [!NOTE]"
                    // followed by "> Read this" gives the bold label, a full-width colon and "Read
                    // this" in one block.
                    if (alert.matches()) {
                        String label = alertLabel(alert.group(1));
                        List<InlineSpan> spans = new ArrayList<>();
                        spans.add(new InlineSpan(InlineStyle.BOLD, label));
                        if (i + 1 < lines.length) {
                            Matcher continuation = BLOCKQUOTE.matcher(lines[i + 1].trim());
                            if (continuation.matches()) {
                                String body = continuation.group(1).trim();
                                // The next line is merged only if it is quoted, not empty, and not
                                // another alert or a list item; otherwise the label stands alone.
                                if (!body.isEmpty()
                                    && !GITHUB_ALERT.matcher(body).matches()
                                    && !LIST_ITEM.matcher(body).matches()) {
                                    spans.add(new InlineSpan(InlineStyle.PLAIN, "："));
                                    spans.addAll(parseInline(body));
                                    // Consumes the merged continuation line, so it is not parsed
                                    // again as its own quote.
                                    i++;
                                }
                            }
                        }
                        blocks.add(new NoteBlock(
                            NoteBlockType.QUOTE,
                            0,
                            null,
                            mergeAdjacentSpans(spans)
                        ));
                    } else {
                        // Quoted bullets are rendered as a literal • prefix rather than as BULLET
                        // blocks.
                        if (quoted.startsWith("- ") || quoted.startsWith("* ")) {
                            quoted = "• " + quoted.substring(2).trim();
                        }
                        blocks.add(new NoteBlock(
                            NoteBlockType.QUOTE,
                            0,
                            null,
                            parseInline(quoted)
                        ));
                    }
                }
                continue;
            }
            // Matched against the untrimmed line so the indent survives in group 1.
            Matcher bullet = LIST_ITEM.matcher(line);
            if (bullet.matches()) {
                flushParagraph(paragraph, blocks);
                int indent = countIndentSpaces(bullet.group(1));
                int level;
                // Example: indents 0, 2, 4, 2 give levels 0, 1, 2, 1. A later item at indent 1
                // becomes level 1 and makes 1 the new threshold.
                if (indent == 0) {
                    level = 0;
                    firstNestedIndent = -1;
                } else if (firstNestedIndent < 0 || indent <= firstNestedIndent) {
                    firstNestedIndent = indent;
                    level = 1;
                } else {
                    // Deeper than the first nested item of this list.
                    level = 2;
                }
                // Ordered items keep their number as the marker, such as "3."; bullets get null.
                String marker = bullet.group(3) == null ? null : bullet.group(3) + ".";
                blocks.add(new NoteBlock(
                    NoteBlockType.BULLET,
                    level,
                    marker,
                    parseInline(bullet.group(4).trim())
                ));
                continue;
            }
            // A plain line breaks any running list, so indentation after it starts again from
            // level 1.
            firstNestedIndent = -1;
            if (paragraph.length() > 0) paragraph.append('\n');
            paragraph.append(trimmed);
        }
        // Flushes a paragraph that runs to the last line.
        flushParagraph(paragraph, blocks);

        while (!blocks.isEmpty()
            && blocks.get(blocks.size() - 1).type() == NoteBlockType.DIVIDER) {
            blocks.remove(blocks.size() - 1);
        }
        // Returns an immutable list.
        return List.copyOf(blocks);
    }

    /**
     * Turns the accumulated paragraph into a level 0 PARAGRAPH block and empties the buffer for
     * the next one.
     */
    private static void flushParagraph(StringBuilder paragraph, List<NoteBlock> blocks) {
        if (paragraph.length() == 0) return;
        blocks.add(new NoteBlock(
            NoteBlockType.PARAGRAPH,
            0,
            null,
            parseInline(paragraph.toString())
        ));
        paragraph.setLength(0);
    }

    private static int countIndentSpaces(String indent) {
        int spaces = 0;
        for (int i = 0; i < indent.length(); i++) {
            // A tab counts as two spaces, so one tab and two spaces give the same level.
            spaces += indent.charAt(i) == '\t' ? 2 : 1;
        }
        return spaces;
    }

    private static String alertLabel(String type) {
        return switch (type) {
            case "IMPORTANT" -> "重要提示";
            case "NOTE" -> "说明";
            case "TIP" -> "提示";
            case "WARNING" -> "注意";
            case "CAUTION" -> "警告";
            default -> type;
        };
    }

    /**
     * Scans left to right, turning escapes, code spans, links, images, bold and strikethrough into
     * spans and collecting everything else as plain text. Link and image targets are dropped and
     * only labels are kept; strikethrough keeps its text without a style.
     */
    static List<InlineSpan> parseInline(String text) {
        if (text == null || text.isEmpty()) return Collections.emptyList();
        List<InlineSpan> spans = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char current = text.charAt(i);
            // Only the characters in isMarkdownEscapable are unescaped; any other backslash stays
            // literal.
            if (current == '\\' && i + 1 < text.length()
                && isMarkdownEscapable(text.charAt(i + 1))) {
                plain.append(text.charAt(i + 1));
                i += 2;
                continue;
            }
            if (current == '`') {
                int end = text.indexOf('`', i + 1);
                // Needs at least one character between the backticks; a lone or empty pair stays
                // plain text.
                if (end > i + 1) {
                    flushPlain(plain, spans);
                    spans.add(new InlineSpan(InlineStyle.CODE, text.substring(i + 1, end)));
                    i = end + 1;
                    continue;
                }
            }
            if (current == '!' && i + 1 < text.length() && text.charAt(i + 1) == '[') {
                int[] link = findMarkdownLink(text, i + 1);
                if (link != null) {
                    // link[0] is the closing bracket, so the label runs from just after "![" to
                    // it.
                    String label = text.substring(i + 2, link[0]);
                    if (!label.isEmpty()) {
                        flushPlain(plain, spans);
                        spans.addAll(parseInline(label));
                    }
                    // Skips past the closing parenthesis, dropping the target; an empty label
                    // leaves nothing.
                    i = link[1] + 1;
                    continue;
                }
            }
            if (current == '[') {
                int[] link = findMarkdownLink(text, i);
                if (link != null) {
                    String label = text.substring(i + 1, link[0]);
                    if (!label.isEmpty()) {
                        flushPlain(plain, spans);
                        spans.addAll(parseInline(label));
                    }
                    i = link[1] + 1;
                    continue;
                }
            }
            if (current == '*' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
                // Needs non-empty content, so "****" stays plain text.
                int end = findClosingDoubleDelimiter(text, i + 2, '*');
                if (end > i + 2) {
                    flushPlain(plain, spans);
                    appendBoldSpans(text.substring(i + 2, end), spans);
                    i = end + 2;
                    continue;
                }
            }
            // Underscore bold must not touch letters or digits on either side. Example: "a__b__c"
            // stays plain, while "__b__" becomes bold.
            if (current == '_' && i + 1 < text.length() && text.charAt(i + 1) == '_'
                && (i == 0 || !isWordChar(text.charAt(i - 1)))) {
                int end = findClosingDoubleDelimiter(text, i + 2, '_');
                if (end > i + 2 && (end + 2 >= text.length()
                    || !isWordChar(text.charAt(end + 2)))) {
                    flushPlain(plain, spans);
                    appendBoldSpans(text.substring(i + 2, end), spans);
                    i = end + 2;
                    continue;
                }
            }
            if (current == '~' && i + 1 < text.length() && text.charAt(i + 1) == '~') {
                int end = findClosingDoubleDelimiter(text, i + 2, '~');
                if (end > i + 2) {
                    flushPlain(plain, spans);
                    // Only the markers are removed; the inner text is parsed with no extra style.
                    spans.addAll(parseInline(text.substring(i + 2, end)));
                    i = end + 2;
                    continue;
                }
            }
            plain.append(current);
            i++;
        }
        flushPlain(plain, spans);
        // Joins neighbouring spans of the same style, such as plain text left on both sides of a
        // removed link.
        return mergeAdjacentSpans(spans);
    }

    /**
     * Parses the inner text and promotes its plain spans to BOLD, keeping CODE spans as code.
     */
    private static void appendBoldSpans(String text, List<InlineSpan> spans) {
        for (InlineSpan span : parseInline(text)) {
            if (span.style() == InlineStyle.PLAIN) {
                spans.add(new InlineSpan(InlineStyle.BOLD, span.text()));
            } else {
                spans.add(span);
            }
        }
    }

    private static void flushPlain(StringBuilder plain, List<InlineSpan> spans) {
        if (plain.length() == 0) return;
        spans.add(new InlineSpan(InlineStyle.PLAIN, plain.toString()));
        plain.setLength(0);
    }

    /**
     * Drops empty spans and joins adjacent spans of the same style, except CODE, so separate code
     * spans stay distinct. Lists of zero or one span are copied unchanged.
     */
    private static List<InlineSpan> mergeAdjacentSpans(List<InlineSpan> spans) {
        if (spans.size() <= 1) return List.copyOf(spans);
        List<InlineSpan> merged = new ArrayList<>(spans.size());
        for (InlineSpan span : spans) {
            if (span.text().isEmpty()) continue;
            if (!merged.isEmpty()) {
                InlineSpan previous = merged.get(merged.size() - 1);
                if (previous.style() == span.style() && span.style() != InlineStyle.CODE) {
                    merged.set(
                        merged.size() - 1,
                        new InlineSpan(previous.style(), previous.text() + span.text())
                    );
                    continue;
                }
            }
            merged.add(span);
        }
        return List.copyOf(merged);
    }

    /**
     * Characters a backslash can escape, both in parseInline and when delimiters are searched for.
     */
    private static boolean isMarkdownEscapable(char character) {
        return character == '\\'
            || character == '`'
            || character == '*'
            || character == '_'
            || character == '['
            || character == ']'
            || character == '~';
    }

    private static boolean isWordChar(char character) {
        // Only ASCII letters and digits count, so underscores next to other characters do not
        // block bold.
        return character >= 'a' && character <= 'z'
            || character >= 'A' && character <= 'Z'
            || character >= '0' && character <= '9';
    }

    /**
     * Returns the index of the first unescaped double delimiter outside backtick code at or after
     * from, or -1. The loop stops one short of the end so a pair always fits.
     */
    private static int findClosingDoubleDelimiter(String text, int from, char delimiter) {
        boolean inCode = false;
        for (int i = from; i + 1 < text.length(); i++) {
            char current = text.charAt(i);
            if (current == '\\') {
                i++;
                continue;
            }
            if (current == '`') {
                inCode = !inCode;
                continue;
            }
            if (!inCode && current == delimiter && text.charAt(i + 1) == delimiter) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns {closing bracket, closing parenthesis} for a link whose label starts at openBracket,
     * or null. Brackets may nest, the parenthesis must follow the bracket immediately, and the
     * target must be non-empty with no whitespace.
     */
    private static int[] findMarkdownLink(String text, int openBracket) {
        int depth = 0;
        int closeBracket = -1;
        for (int i = openBracket; i < text.length(); i++) {
            char current = text.charAt(i);
            if (current == '\\') {
                i++;
                continue;
            }
            if (current == '[') depth++;
            else if (current == ']') {
                depth--;
                if (depth == 0) {
                    closeBracket = i;
                    break;
                }
            }
        }
        // A label with no closing bracket, or one not followed directly by "(", is not a link.
        if (closeBracket < 0 || closeBracket + 1 >= text.length()
            || text.charAt(closeBracket + 1) != '(') {
            return null;
        }
        depth = 0;
        for (int i = closeBracket + 1; i < text.length(); i++) {
            char current = text.charAt(i);
            // A space anywhere in the target rejects the link, so "[a](b c)" stays text.
            if (current == '\n' || Character.isWhitespace(current)) return null;
            if (current == '(') depth++;
            else if (current == ')') {
                depth--;
                if (depth == 0) {
                    // Example: "[a](b)" gives {2, 5}; "[a]()" has nothing between the parentheses
                    // and gives null.
                    return i > closeBracket + 2 ? new int[] {closeBracket, i} : null;
                }
            }
        }
        return null;
    }

    enum NoteBlockType {
        HEADING,
        BULLET,
        QUOTE,
        PARAGRAPH,
        DIVIDER
    }

    enum InlineStyle { PLAIN, BOLD, CODE }

    /**
     * One run of text with a single style; text is never empty after merging.
     */
    record InlineSpan(InlineStyle style, String text) {}

    /**
     * level is the heading depth 1 to 6 for HEADING, 0 to 2 for BULLET, 1 for fenced code lines
     * and 0 otherwise; marker is set only for numbered items.
     */
    record NoteBlock(
        NoteBlockType type,
        int level,
        String marker,
        List<InlineSpan> spans
    ) {}

    /**
     * Result of download: a new transfer, a matching one still pending, paused or running, or a
     * finished file that can still be opened.
     */
    enum DownloadState { QUEUED, IN_PROGRESS, ALREADY_DOWNLOADED }

    /**
     * Expects an update whose downloadUrl and apkName are set. Synchronized so two calls cannot
     * both miss the existing record and enqueue the same APK twice. Records are matched by exact
     * download URL.
     */
    static synchronized DownloadState download(Context context, ReleaseUpdate update)
        throws IOException {
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        if (downloads == null) throw new IOException("Download manager unavailable");

        // Failed downloads are left out, so a failure is retried with a fresh request.
        try (Cursor activeDownloads = downloads.query(new DownloadManager.Query()
            .setFilterByStatus(
                DownloadManager.STATUS_PENDING
                    | DownloadManager.STATUS_PAUSED
                    | DownloadManager.STATUS_RUNNING
                    | DownloadManager.STATUS_SUCCESSFUL
            ))) {
            // query may return null, which is treated like an empty result.
            while (activeDownloads != null && activeDownloads.moveToNext()) {
                String uri = activeDownloads.getString(
                    activeDownloads.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)
                );
                if (!update.downloadUrl.equals(uri)) continue;
                int status = activeDownloads.getInt(
                    activeDownloads.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                );
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    long id = activeDownloads.getLong(
                        activeDownloads.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
                    );
                    // Opening the file proves it still exists; a record whose file was deleted is
                    // skipped.
                    try (ParcelFileDescriptor file = downloads.openDownloadedFile(id)) {
                        if (file != null) return DownloadState.ALREADY_DOWNLOADED;
                    } catch (FileNotFoundException ignored) {
                        // The downloaded file is gone; keep looking and enqueue a fresh
                        // transfer if no other record matches.
                    }
                    continue;
                }
                // A pending, paused or running record for the same URL means the transfer is
                // already under way.
                return DownloadState.IN_PROGRESS;
            }
        }

        // Saves into the public Downloads folder under the asset's name, with the package MIME
        // type and a notification shown on completion.
        long id = downloads.enqueue(
            new DownloadManager.Request(Uri.parse(update.downloadUrl))
                .setTitle(update.apkName)
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    update.apkName
                )
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
        );
        // A negative id is treated as a failed enqueue.
        if (id < 0) throw new IOException("Could not enqueue APK");
        return DownloadState.QUEUED;
    }
}
