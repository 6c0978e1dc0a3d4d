/*
 * Declares static native entry points with no Java logic: nativeCreate returns a long handle from
 * byte arrays, which nativeGenerate takes to return bytes and nativeDestroy takes last.
 */
package io.github.nortera.localainotif;

public final class LlmEngine {
    /**
     * The private constructor stops instantiation, so callers reach this class through its static
     * methods.
     */
    private LlmEngine() {}

    public static native long nativeCreate(byte[] configPath,
                                           byte[] backend,
                                           byte[] config,
                                           boolean npuBody);

    public static native byte[] nativeGenerate(long handle,
                                               byte[] systemPrompt,
                                               byte[] userPrompt,
                                               int maxTokens,
                                               int itemCount);

    public static native void nativeDestroy(long handle);

    public static native int nativeHexagonArch();
}
