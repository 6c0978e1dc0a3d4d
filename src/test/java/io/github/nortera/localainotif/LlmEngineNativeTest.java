package io.github.nortera.localainotif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LlmEngineNativeTest {
    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void nativeLibraryLoadsAndAnswersFromThePrompt() throws Exception {
        System.loadLibrary("MNN");
        System.loadLibrary("localai_llm");
        File config = File.createTempFile("config", ".json");
        assertEquals(0, LlmEngine.nativeCreate(utf8("/no/such/config.json"), utf8("cpu"),
                utf8("{}"), false));
        long handle = LlmEngine.nativeCreate(utf8(config.getPath()), utf8("cpu"), utf8("{}"), false);
        assertNotEquals(0, handle);
        String reply = new String(LlmEngine.nativeGenerate(handle, utf8("sys"),
                utf8("Meeting moved to three pm today"), 3, 0), StandardCharsets.UTF_8);
        assertEquals("Meeting moved to", reply);
        LlmEngine.nativeDestroy(handle);
        assertEquals(0, LlmEngine.nativeHexagonArch());
    }
}
