/*
 * Checks both sides of LogShareProvider. exportDirectory names the folder whose files may be
 * shared, and getUriForFile turns a file there into a content URI that the resolver can type and
 * open. An existing log resolves as text/plain and reads back its bytes. A URI for a file that
 * doesn't exist has no type, and opening it throws FileNotFoundException.
 */
package io.github.fensavo.hyperdigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogShareProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sharesOnlyFilesOfTheExportFolder() throws Exception {
        File dir = LogShareProvider.exportDirectory(context);
        // The export folder may not exist yet in a fresh test application, so it is created before
        // writing.
        dir.mkdirs();
        File log = new File(dir, "logs.txt");
        Files.write(log.toPath(), "line".getBytes(StandardCharsets.UTF_8));
        ContentResolver resolver = context.getContentResolver();
        Uri uri = LogShareProvider.getUriForFile(log);
        assertEquals("text/plain", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals("line", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // getUriForFile still returns a URI for a file that doesn't exist; the refusal only shows
        // when the provider is asked for the type or the stream.
        Uri missing = LogShareProvider.getUriForFile(new File(dir, "gone.txt"));
        assertNull(resolver.getType(missing));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
    }
}
