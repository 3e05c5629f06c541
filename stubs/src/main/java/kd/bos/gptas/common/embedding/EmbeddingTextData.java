/*
 * Stand-in for the host platform's text to embed: the text, its SHA-256 hash in hex (the cache
 * key) and, once known, its vector.
 */
package kd.bos.gptas.common.embedding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public class EmbeddingTextData {

    private final String text;
    private final String hashValue;
    private EmbeddingVector embeddingVector;

    public EmbeddingTextData(String text) {
        this.text = text;
        this.hashValue = sha256(text);
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getText() {
        return text;
    }

    public String getHashValue() {
        return hashValue;
    }

    public EmbeddingVector getEmbeddingVector() {
        return embeddingVector;
    }

    public void setEmbeddingVector(EmbeddingVector embeddingVector) {
        this.embeddingVector = embeddingVector;
    }
}
