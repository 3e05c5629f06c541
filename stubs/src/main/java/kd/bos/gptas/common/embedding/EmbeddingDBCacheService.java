/*
 * Stand-in for the host platform's database cache of embeddings: an in-memory table per model
 * type, from text hash to vector, which the host fills with saveToCache.
 */
package kd.bos.gptas.common.embedding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EmbeddingDBCacheService {

    private static final Map<String, Map<String, List<Float>>> TABLES = new ConcurrentHashMap<>();

    private final Map<String, List<Float>> table;

    public EmbeddingDBCacheService(String modelType) {
        this.table = TABLES.computeIfAbsent(modelType, m -> new ConcurrentHashMap<>());
    }

    /**
     * Gives the vectors of the hashes found; hashes not in the table are left out.
     */
    public Map<String, List<Float>> loadFromCache(String[] hashValues) {
        Map<String, List<Float>> found = new HashMap<>(16);
        for (String hashValue : hashValues) {
            List<Float> vector = table.get(hashValue);
            if (vector != null) {
                found.put(hashValue, vector);
            }
        }
        return found;
    }

    public void saveToCache(String hashValue, List<Float> vector) {
        table.put(hashValue, vector);
    }
}
