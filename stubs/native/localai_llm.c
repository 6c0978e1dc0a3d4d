/*
 * Stand-in for the native LLM library (liblocalai_llm.so) behind the natives of
 * io.github.nortera.localainotif.LlmEngine; the real MNN engine is not served here. It runs no
 * model: nativeCreate opens a handle when the model config file can be read, and nativeGenerate
 * answers from the input lines of the user prompt (inside <notif> when present): the opening
 * words of each line's content within a short word budget (the first dozen characters of content
 * without spaces), or, when itemCount items are asked
 * for, a classification JSON object whose classes come from a plain rule over each line (codes
 * important, promotions noise, else normal). No Hexagon NPU.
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

/* Appends up to max_words words of text to out; text without spaces, its first dozen characters. */
static size_t append_words(char *out, size_t at, const char *text, size_t len, int max_words) {
    int words = 0, in_word = 0, chars = 0;
    int spaced = memchr(text, ' ', len) != NULL;
    for (size_t i = 0; i < len; i++) {
        if (!spaced && (text[i] & 0xC0) != 0x80 && chars++ == 12) break;
        char c = text[i];
        if (c == ' ' || c == '\t' || c == '\r') {
            if (in_word && ++words >= max_words) break;
            in_word = 0;
            if (at > 0 && out[at - 1] != ' ') out[at++] = ' ';
            continue;
        }
        in_word = 1;
        if (c == '"' || c == '\\') continue;
        out[at++] = c;
    }
    while (at > 0 && out[at - 1] == ' ') at--;
    return at;
}

/* The text after a short leading label such as "内容:", "正文：" or "1. Alice: ". */
static const char *content_of(const char *line, size_t *len) {
    const char *end = line + *len;
    for (const char *p = line; p < end && p < line + 16; p++) {
        if (*p == ':' || (p + 3 <= end && memcmp(p, "\xef\xbc\x9a", 3) == 0)) {
            p += *p == ':' ? 1 : 3;
            while (p < end && *p == ' ') p++;
            *len = (size_t) (end - p);
            return p;
        }
    }
    return line;
}

static int starts(const char *line, const char *label) {
    return strncmp(line, label, strlen(label)) == 0;
}

/* A rule in place of the model's judgement: codes and money are important, promotions noise. */
static const char *class_of(const char *text, size_t len, int *vip) {
    int digits = 0, run = 0;
    char buf[2048];
    size_t n = len < sizeof buf - 1 ? len : sizeof buf - 1;
    memcpy(buf, text, n);
    buf[n] = 0;
    for (size_t i = 0; i < n; i++) {
        run = buf[i] >= '0' && buf[i] <= '9' ? run + 1 : 0;
        if (run > digits) digits = run;
    }
    *vip = digits >= 4 && digits <= 8;
    if (*vip || strstr(buf, "\xe9\xaa\x8c\xe8\xaf\x81\xe7\xa0\x81")) return "important";
    if (strstr(buf, "\xe9\xa2\x86\xe5\x88\xb8") || strstr(buf, "\xe4\xbc\x98\xe6\x83\xa0")
            || strstr(buf, "sale") || strstr(buf, "coupon")) return "noise";
    return "normal";
}

JNIEXPORT jbyteArray JNICALL Java_io_github_nortera_localainotif_LlmEngine_nativeGenerate(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray system_prompt, jbyteArray user_prompt,
        jint max_tokens, jint item_count) {
    if (!handle) return NULL;
    char *prompt = copy_bytes(env, user_prompt);
    size_t len = strlen(prompt);
    char *out = malloc(len * 2 + 64 + (size_t) (item_count > 0 ? item_count * 64 : 0));
    size_t at = 0;
    /* The input lines sit between <notif> and </notif>; without them the whole prompt is input. */
    char *open = strstr(prompt, "<notif>");
    char *from = open ? open + 7 : prompt;
    char *close = strstr(from, "</notif>");
    if (close) *close = 0;
    /* Items are the id= lines; otherwise body lines (内容, 正文) are the content when there are
     * any, and app and title lines never are. */
    const char *body = "\xe5\x86\x85\xe5\xae\xb9", *text = "\xe6\xad\xa3\xe6\x96\x87";
    int bodies = strstr(from, body) != NULL || strstr(from, text) != NULL;
    const char *lines[256];
    size_t lengths[256];
    int count = 0;
    for (const char *line = from; *line && count < 256;) {
        const char *end = strchr(line, '\n');
        size_t n = end ? (size_t) (end - line) : strlen(line);
        int is_body = starts(line, body) || starts(line, text);
        int is_context = starts(line, "\xe6\xa0\x87\xe9\xa2\x98") || starts(line, "\xe5\xba\x94\xe7\x94\xa8");
        if (n > 0 && (item_count > 0 ? starts(line, "id=") : bodies ? is_body : !is_context)) {
            lines[count] = line;
            lengths[count++] = n;
        }
        line += n + (end ? 1 : 0);
    }
    if (item_count > 0) {
        /* Classification: one item per id= line, in order, with the line's own id. */
        at += (size_t) sprintf(out, "{\"items\":[");
        for (int i = 0; i < count && i < item_count; i++) {
            int vip;
            const char *kind = class_of(lines[i], lengths[i], &vip);
            at += (size_t) sprintf(out + at, "%s{\"id\":\"%d\",\"class\":\"%s\",\"vip\":%s}",
                    i ? "," : "", atoi(lines[i] + 3), kind, vip ? "true" : "false");
        }
        at += (size_t) sprintf(out + at, "]}");
    } else {
        /* A summary: the opening words of each input's content, within a short word budget. */
        int budget = max_tokens < 10 ? (max_tokens > 0 ? max_tokens : 1) : 10;
        int per_line = count > 0 ? budget / count : budget;
        if (per_line < 3) per_line = 3;
        for (int i = 0; i < count; i++) {
            size_t n = lengths[i];
            const char *text = content_of(lines[i], &n);
            size_t before = at;
            if (at > 0) { out[at++] = ';'; out[at++] = ' '; }
            at = append_words(out, at, text, n, per_line);
            while (at > before && strchr(".,;!?", out[at - 1])) at--;
        }
        if (at > 0) out[at++] = '.';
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
