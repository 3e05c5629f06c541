/*
 * The vector store jobs through MilvusVectorStore, against the Milvus stand-in on a free localhost
 * port: initialize, store, search with its filters and score ceiling, query, delete, deleteAll,
 * and a collection of the older layout.
 */
package kd.bos.gptas.adapter.vectordb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Server;
import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.param.ConnectParam;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.gptas.adapter.vectordb.milvus.config.MilvusConfig;
import kd.bos.gptas.adapter.vectordb.milvus.service.MilvusVectorStore;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.exception.VectorException;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.util.Pair;
import milvus.standin.MilvusStandInServer;

class MilvusVectorStoreTest {

    /**
     * One server serves the whole class. Port 0 lets the system pick a free port, which the tests
     * read back through getPort.
     */
    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        server = MilvusStandInServer.start(0);
        // Account 42 goes into collection names: the older-layout test makes KM_42_older_test by
        // hand, and store("older") must find it.
        RequestContext.get().setAccountId("42");
    }

    @AfterAll
    static void stop() {
        server.shutdownNow();
    }

    @Test
    void storesSearchesQueriesAndDeletes() {
        MilvusVectorStore store = store("jobs");
        store.initialize();
        // The second initialize must accept the collection the first one made.
        store.initialize();
        List<VectorChunk> chunks = new ArrayList<>();
        for (long id = 1; id <= 4; id++) {
            // Ids 1 to 4 sit at x = id; even ids are qa, odd ones text.
            chunks.add(chunk(id, id % 2 == 0 ? "qa" : "text", id));
        }
        Pair<List<VectorChunk>, List<VectorChunk>> stored = store.doBatchStore(chunks);
        assertEquals(4, stored.getFirst().size());
        assertTrue(store.doStore(chunk(5, "text", 5)));

        // At x = 3.2 the ids by distance are 3 (0.2), 4 (0.8), 2 (1.2), 5 (1.8) and 1 (2.2), so
        // topK 3 keeps 3, 4, 2, nearest first.
        assertEquals(Arrays.asList(3L, 4L, 2L), ids(store.doSearch(query(3.2f, 3, 100f))));
        // limitScore is a ceiling on the score, which is a distance. Id 2 scores 1.2, or 1.44 if
        // squared, which is above 1, so it drops out.
        assertEquals(Arrays.asList(3L, 4L), ids(store.doSearch(query(3.2f, 3, 1f))));

        // The page comes as one list per field, in id order: offset 1 skips id 1 and limit 2 keeps
        // ids 2 and 3, with groups 12 and 13.
        Map<String, List<?>> page = store.query("e", null, 1, 2);
        assertEquals(Arrays.asList(2L, 3L), page.get("id"));
        assertEquals(Arrays.asList(12L, 13L), page.get("groupId"));
        // The second argument filters by knowledge id: 104 picks the row of chunk 4.
        assertEquals(Collections.singletonList(104L), store.query("e", Collections.singletonList(104L), 0, 10).get("knowledgeId"));

        // Unlike query, delete takes chunk ids: removing 2 and 5 leaves 1, 3 and 4.
        store.delete("e", Arrays.asList(2L, 5L));
        assertEquals(Arrays.asList(1L, 3L, 4L), store.query("e", null, 0, 10).get("id"));
        store.deleteAll("e");
        // After deleteAll, query must throw VectorException rather than give an empty page.
        assertThrows(VectorException.class, () -> store.query("e", null, 0, 10));
        store.close();
    }

    @Test
    void searchFiltersAndLimits() {
        MilvusVectorStore store = store("filters");
        store.initialize();
        List<VectorChunk> chunks = new ArrayList<>();
        for (long id = 1; id <= 6; id++) {
            chunks.add(chunk(id, id <= 3 ? "text" : "qa", id));
        }
        store.doBatchStore(chunks);
        VectorQuery query = query(1f, 10, 100f);
        query.setChunkTypes(Collections.singletonList("qa"));
        assertEquals(Arrays.asList(4L, 5L, 6L), ids(store.doSearch(query)));
        query.setKnowledgeIds(Arrays.asList(105L, 106L));
        query.setGroupIds(Collections.singletonList(16L));
        // Filters combine with AND: knowledge 105 or 106 leaves ids 5 and 6, and group 16 then
        // leaves only 6.
        assertEquals(Collections.singletonList(6L), ids(store.doSearch(query)));
        query.setChunkIds(Collections.singletonList(5L));
        // Chunk id 5 together with group 16 matches nothing, so the chunk-id filter also narrows
        // rather than adds.
        assertTrue(store.doSearch(query).isEmpty());

        // topK must lie from 1 to 1000; 0 and 1001 are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.doSearch(query(1f, 0, 1f)));
        assertThrows(IllegalArgumentException.class, () -> store.doSearch(query(1f, 1001, 1f)));
        VectorChunk wrong = chunk(9, "text", 9);
        wrong.setVector(Arrays.asList(1f, 2f));
        // A two-value vector is refused against the dimension 4 given in MilvusConfig.
        assertThrows(IllegalArgumentException.class, () -> store.doStore(wrong));
        store.deleteAll("e");
        store.close();
    }

    @Test
    void aFailedBatchIsReturnedNotThrown() {
        MilvusVectorStore store = store("batches");
        store.initialize();
        List<VectorChunk> chunks = new ArrayList<>();
        for (long id = 1; id <= 1001; id++) {
            chunks.add(chunk(id, "text", 1));
        }
        // The last chunk loses its type. The other 1000 must still be stored, and the bad chunk
        // itself comes back in getSecond instead of an exception.
        chunks.get(1000).getChunk().setChunkType(null);
        Pair<List<VectorChunk>, List<VectorChunk>> stored = store.doBatchStore(chunks);
        assertEquals(1000, stored.getFirst().size());
        assertEquals(Collections.singletonList(chunks.get(1000)), stored.getSecond());
        store.deleteAll("e");
        store.close();
    }

    @Test
    void anOlderCollectionWithoutGroupIdsStillWorks() {
        MilvusServiceClient client = new MilvusServiceClient(ConnectParam.newBuilder()
                .withHost("localhost").withPort(server.getPort()).build());
        // The collection is made by hand without a groupId field, dimension 4, before the store
        // first touches it, so initialize must take it as it is.
        client.createCollection(CreateCollectionParam.newBuilder().withCollectionName("KM_42_older_test")
                .addFieldType(FieldType.newBuilder().withName("id").withDataType(DataType.Int64)
                        .withPrimaryKey(true).build())
                .addFieldType(FieldType.newBuilder().withName("vector").withDataType(DataType.FloatVector)
                        .withDimension(4).build())
                .addFieldType(FieldType.newBuilder().withName("knowledgeId").withDataType(DataType.Int64).build())
                .addFieldType(FieldType.newBuilder().withName("repoId").withDataType(DataType.Int64).build())
                .addFieldType(FieldType.newBuilder().withName("chunkType").withDataType(DataType.VarChar)
                        .withMaxLength(64).build())
                .build());
        client.close();

        MilvusVectorStore store = store("older");
        store.initialize();
        store.doBatchStore(Arrays.asList(chunk(1, "text", 1), chunk(2, "text", 2)));
        VectorQuery query = query(2f, 5, 100f);
        query.setGroupIds(Collections.singletonList(99L));
        // No chunk has group 99, yet both come back, 2 then 1 from x = 2. On this layout the group
        // filter is ignored, and query returns no groupId column.
        assertEquals(Arrays.asList(2L, 1L), ids(store.doSearch(query)));
        assertTrue(!store.query("e", null, 0, 10).containsKey("groupId"));

        // The same instance for a second tenant: its own collection, of the newer layout.
        RequestContext.get().setAccountId("43");
        try {
            // After the account changes, initialize must reach account 43's collection, which has
            // groupId, so the same query with group 11 now narrows to chunk 1.
            store.initialize();
            assertEquals(2, store.doBatchStore(Arrays.asList(chunk(1, "text", 1), chunk(2, "text", 2)))
                    .getFirst().size());
            query.setGroupIds(Collections.singletonList(11L));
            assertEquals(Collections.singletonList(1L), ids(store.doSearch(query)));
            store.deleteAll("e");
        } finally {
            // The account is restored in finally, so the other tests see account 42 even when an
            // assertion here fails.
            RequestContext.get().setAccountId("42");
        }
        store.close();
    }

    /**
     * Each test gives its own formId, so tests do not share a collection.
     */
    private static MilvusVectorStore store(String formId) {
        return new MilvusVectorStore(new MilvusConfig("localhost", server.getPort(), 4, "test"), formId);
    }

    /** Chunk id at (position, 0, 0, 0), knowledge 100 + id, group 10 + id. */
    private static VectorChunk chunk(long id, String chunkType, float position) {
        Chunk chunk = new Chunk();
        chunk.setId(id);
        chunk.setKnowledgeId(100 + id);
        chunk.setRepoId(7L);
        chunk.setChunkType(chunkType);
        chunk.setGroupId(10 + id);
        VectorChunk vectorChunk = new VectorChunk();
        vectorChunk.setChunk(chunk);
        vectorChunk.setVector(Arrays.asList(position, 0f, 0f, 0f));
        return vectorChunk;
    }

    private static VectorQuery query(float position, int topK, float limitScore) {
        VectorQuery query = new VectorQuery();
        // The query lies on the same axis as the chunks, so each distance is just the difference
        // in x.
        query.setQueryVector(Arrays.asList(position, 0f, 0f, 0f));
        query.setTopK(topK);
        query.setLimitScore(limitScore);
        return query;
    }

    private static List<Long> ids(List<VectorResult> results) {
        // The list keeps the search order, so the assertions check the ranking as well as the ids.
        return results.stream().map(VectorResult::getChunkId).collect(Collectors.toList());
    }
}
