/*
 * Stand-in for the native LLM library (liblocalai_llm.so) behind the natives of
 * io.github.nortera.localainotif.LlmEngine; the real MNN engine is not served here. It runs no
 * model: nativeCreate opens a handle when the model config file can be read, and nativeGenerate
 * answers with an extract of the user prompt cut to maxTokens words (as a JSON array of
 * itemCount strings, one line of the prompt each, when items are asked for). No Hexagon NPU.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

static char *copy_bytes(JNIEnv *env, jbyteArray array) {
    jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
    char *out = malloc((size_t) n + 1);
    if (n > 0) (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) out);
    out[n] = 0;
    return out;
}

JNIEXPORT jlong JNICALL Java_io_github_nortera_localainotif_LlmEngine_nativeCreate(
        JNIEnv *env, jclass cls, jbyteArray config_path, jbyteArray backend, jbyteArray config,
        jboolean npu_body) {
    char *path = copy_bytes(env, config_path);
    FILE *file = fopen(path, "rb");
    free(path);
    if (!file) return 0;
    fclose(file);
    return (jlong) (intptr_t) malloc(1);
}

/* Appends up to max_words words of text to out, JSON-escaped when json is set. */
static size_t append_words(char *out, size_t at, const char *text, size_t len, int max_words,
                           int json) {
    int words = 0, in_word = 0;
    for (size_t i = 0; i < len; i++) {
        char c = text[i];
        int space = c == ' ' || c == '\t' || c == '\n' || c == '\r';
        if (space) {
            if (in_word && ++words >= max_words) break;
            in_word = 0;
            if (at > 0 && out[at - 1] != ' ' && out[at - 1] != '"') out[at++] = ' ';
            continue;
        }
        in_word = 1;
        if (json && (c == '"' || c == '\\')) out[at++] = '\\';
        out[at++] = c;
    }
    while (at > 0 && out[at - 1] == ' ') at--;
    return at;
}

JNIEXPORT jbyteArray JNICALL Java_io_github_nortera_localainotif_LlmEngine_nativeGenerate(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray system_prompt, jbyteArray user_prompt,
        jint max_tokens, jint item_count) {
    if (!handle) return NULL;
    char *prompt = copy_bytes(env, user_prompt);
    size_t len = strlen(prompt);
    char *out = malloc(len * 2 + 16 + (size_t) (item_count > 0 ? item_count * 4 : 0));
    size_t at = 0;
    int max_words = max_tokens > 0 ? max_tokens : 1;
    if (item_count > 0) {
        /* One item per non-empty line, taken from the end of the prompt, where the input is. */
        const char *lines[256];
        size_t lengths[256];
        int count = 0;
        const char *line = prompt;
        while (*line && count < 256) {
            const char *end = strchr(line, '\n');
            size_t n = end ? (size_t) (end - line) : strlen(line);
            if (n > 0) { lines[count] = line; lengths[count++] = n; }
            line += n + (end ? 1 : 0);
        }
        int first = count > item_count ? count - item_count : 0;
        out[at++] = '[';
        for (int i = first; i < count; i++) {
            if (i > first) out[at++] = ',';
            out[at++] = '"';
            at = append_words(out, at, lines[i], lengths[i], max_words, 1);
            out[at++] = '"';
        }
        out[at++] = ']';
    } else {
        at = append_words(out, at, prompt, len, max_words, 0);
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) at);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) at, (const jbyte *) out);
    free(out);
    free(prompt);
    return result;
}

JNIEXPORT void JNICALL Java_io_github_nortera_localainotif_LlmEngine_nativeDestroy(
        JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_io_github_nortera_localainotif_LlmEngine_nativeHexagonArch(
        JNIEnv *env, jclass cls) {
    return 0;
}
