/*
 * Produces text from a system prompt and user content under a token cap; JSON item requests
 * default to plain generation.
 */
package io.github.fensavo.hyperdigest;

@FunctionalInterface
interface TextGenerator {
    String generate(String systemPrompt, String userContent, int maxTokens);

    default String generateJsonItems(String systemPrompt, String userContent,
            int maxTokens, int itemCount) {
        return generate(systemPrompt, userContent, maxTokens);
    }
}
