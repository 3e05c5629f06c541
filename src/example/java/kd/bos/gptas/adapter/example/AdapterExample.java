/*
 * Plays the host platform that loads the adapter: sets the request context, then runs each job
 * once through the adapter's own entry points and prints the result. Embeddings and reranks are
 * answered by the AI platform stand-in, the LLM calls by its prompt service (the streamed answer
 * comes back through KDAILLMCallback), and the vector store runs against the Milvus stand-in,
 * started here on a free localhost port.
 */
package kd.bos.gptas.adapter.example;

import io.grpc.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.gptas.adapter.embedding.kdai.KDAIEmbeddingFactory;
import kd.bos.gptas.adapter.llm.kdai.service.KDAILLMService;
import kd.bos.gptas.adapter.rerank.kdai.KDAIRerankFactory;
import kd.bos.gptas.adapter.vectordb.milvus.config.MilvusConfig;
import kd.bos.gptas.adapter.vectordb.milvus.service.MilvusVectorStore;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;
import kd.bos.gptas.common.embedding.service.EmbeddingService;
import kd.bos.gptas.common.vectordb.model.VectorChunk;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.util.Pair;
import milvus.standin.MilvusStandInServer;

public class AdapterExample {

    /**
     * Three sample texts shared by every job; two are about vectors and search and one is about
     * invoices, so rerank and search get a text that has nothing to do with the query "vector
     * search".
     */
    private static final List<String> TEXTS = Arrays.asList(
            "Milvus stores embedding vectors for similarity search",
            "An invoice lists the goods sold and the amount due",
            "Vector search finds the nearest embedding vectors");

    /**
     * The four jobs run one after another with no catch, so an exception in any job stops the ones
     * after it.
     */
    public static void main(String[] args) throws Exception {
        // The thread's RequestContext is filled in before any job runs, so every adapter call
        // below sees user demo, tenant tenant1 and account 1001.
        RequestContext context = RequestContext.get();
        context.setUserName("demo");
        context.setTenantId("tenant1");
        context.setAccountId("1001");

        embedding();
        rerank();
        llm();
        vectorStore();
    }

    private static void embedding() {
        KDAIEmbeddingFactory factory = new KDAIEmbeddingFactory();
        EmbeddingService named = factory.getEmbeddingService(1024, "BAIDU_EMBEDDING_BGE_LARGE_ZH");
        EmbeddingVector vector = named.embed(TEXTS.get(0));
        System.out.printf("embed (%s): model %s, dimension %d, %d values%n", named.getClass().getSimpleName(),
                vector.getModel(), vector.getDimension(), vector.getVector().size());
        // The same text is embedded a second time, and the two value lists are compared with
        // equals, so this prints true when the second call returns the vector the first call
        // produced.
        System.out.println("embed again, from the cache: same vector " + named.embed(TEXTS.get(0)).getVector()
                .equals(vector.getVector()));

        // A configured model rather than a named one: batch support with batch size 2 sends the
        // three texts in requests of at most two, and apiDimension asks for 256 values per vector.
        DynamicEmbeddingModel model = new DynamicEmbeddingModel();
        model.setLLMTypeID(2274975213248610304L);
        model.setServiceNumber("openai_small");
        model.setDimension(256);
        model.setSupportBatch(true);
        model.setApiDimension(true);
        model.setBatchSize(2);
        List<EmbeddingVector> vectors = factory.getEmbeddingService(model).batchEmbed(TEXTS);
        // One line per returned vector, with the index matching the position of its text in TEXTS.
        for (int i = 0; i < vectors.size(); i++) {
            System.out.printf("batchEmbed %d: model %s, %d values%n", i, vectors.get(i).getModel(),
                    vectors.get(i).getVector().size());
        }
    }

    private static void rerank() {
        List<Chunk> chunks = new ArrayList<>();
        // Chunk ids run 1 to 3 from the list index plus one, so chunk() gives them knowledge ids
        // 101 to 103.
        for (int i = 0; i < TEXTS.size(); i++) {
            chunks.add(chunk(i + 1L, TEXTS.get(i)));
        }
        KDAIRerankFactory factory = new KDAIRerankFactory();
        for (String number : Arrays.asList("baidu_rerank", "shengteng_rerank", "doubao_rerank")) {
            // Each of the three rerank services is asked for the top 2 of the three chunks for the
            // same query, so their rankings can be compared line by line.
            for (RerankResult result : factory.getRerankService(number).rerank("vector search", chunks, 2)) {
                System.out.printf("rerank %s: rank %d, score %.3f, chunk %d \"%s\"%n", number, result.getRank(),
                        result.getRelevanceScore(), result.getChunk().getId(), result.getChunk().getContent());
            }
        }
    }

    private static void llm() throws Exception {
        KDAILLMService service = new KDAILLMService();
        // Blocking call with null params that returns the whole answer as one string.
        System.out.println("syncLLM: " + service.syncLLM("What is a vector store?", null));

        Map<String, Object> params = new HashMap<>();
        params.put("promptNumber", "summary");
        StringBuilder streamed = new StringBuilder();
        // try-with-resources closes the stream even if reading throws, and the '|' before each
        // piece makes the piece boundaries visible in the printed line.
        try (MessageStream stream = service.llm("Explain <think>plan first</think> embeddings", params)) {
            while (stream.hasNext()) {
                streamed.append('|').append(stream.next());
            }
        }
        System.out.println("llm stream: " + streamed);

        List<Marker> markers = Collections.singletonList(new Marker("<think>", "</think>"));
        // markerAware wraps a fresh llm call, because the first stream has already been read to
        // its end and closed.
        try (MarkedMessageStream marked = service.markerAware(
                service.llm("Explain <think>plan first</think> embeddings", params), markers)) {
            while (marked.hasNext()) {
                String piece = marked.next();
                // After each piece, prints the begin tag of getMarker(), or "none" when it is
                // null.
                System.out.printf("markerAware: \"%s\" marker %s%n", piece,
                        marked.getMarker() == null ? "none" : marked.getMarker().getBegin());
            }
        }
    }

    private static void vectorStore() throws Exception {
        // Port 0 lets the operating system choose a free port, which server.getPort() then hands
        // to MilvusConfig.
        Server server = MilvusStandInServer.start(0);
        // The config takes its dimension and model type from this embedding service, so the
        // collection's vector field has the same length as the vectors stored and searched below.
        EmbeddingService embeddings = new KDAIEmbeddingFactory().getEmbeddingService(384, "BAIDU_EMBEDDING_V1");
        MilvusVectorStore store = new MilvusVectorStore(
                new MilvusConfig("localhost", server.getPort(), embeddings.dimension(), embeddings.getModelType()),
                "demo_form");
        // The finally block closes the store before shutting the server down, and it does both
        // even when a step fails.
        try {
            store.initialize();
            List<EmbeddingVector> vectors = embeddings.batchEmbed(TEXTS);
            List<VectorChunk> vectorChunks = new ArrayList<>();
            // Chunk i is paired with vector i, which relies on batchEmbed returning vectors in the
            // order of its input texts.
            for (int i = 0; i < TEXTS.size(); i++) {
                VectorChunk vectorChunk = new VectorChunk();
                vectorChunk.setChunk(chunk(i + 1L, TEXTS.get(i)));
                vectorChunk.setVector(vectors.get(i).getVector());
                vectorChunks.add(vectorChunk);
            }
            // The first list of the pair holds the chunks that were stored and the second holds
            // those that failed.
            Pair<List<VectorChunk>, List<VectorChunk>> stored = store.doBatchStore(vectorChunks);
            System.out.printf("doBatchStore: %d stored, %d failed%n", stored.getFirst().size(),
                    stored.getSecond().size());

            VectorQuery query = new VectorQuery();
            query.setQueryVector(embeddings.embed("vector search").getVector());
            query.setTopK(2);
            // The scores are L2 distances (smaller means closer), which is why they are printed as
            // a distance.
            query.setLimitScore(2f);
            for (VectorResult result : store.doSearch(query)) {
                System.out.printf("doSearch: chunk %d, knowledge %d, distance %.3f%n", result.getChunkId(),
                        result.getKnowledgeId(), result.getScore());
            }
            // Prints only the "id" column of the returned map, so the second print can be compared
            // with this one after id 2 is deleted.
            System.out.println("query ids: " + store.query("demo", null, 0, 10).get("id"));
            store.delete("demo", Collections.singletonList(2L));
            System.out.println("after delete, query ids: " + store.query("demo", null, 0, 10).get("id"));
            store.deleteAll("demo");
            System.out.println("deleteAll: collection dropped");
        } finally {
            store.close();
            server.shutdownNow();
        }
    }

    /**
     * Builds test chunks with a knowledge id of 100 plus the chunk id (id 2 gives 102), a fixed
     * repo 1, group 10 and type "text".
     */
    private static Chunk chunk(long id, String content) {
        Chunk chunk = new Chunk();
        chunk.setId(id);
        chunk.setContent(content);
        chunk.setKnowledgeId(100 + id);
        chunk.setRepoId(1L);
        chunk.setChunkType("text");
        chunk.setGroupId(10L);
        return chunk;
    }
}
