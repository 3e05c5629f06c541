/*
 * Maps between the store's chunks and Milvus: chunks become the insert columns id, vector,
 * knowledgeId, repoId, chunkType (and groupId in the newer layout), and the hits of a search
 * become VectorResults of this form, in order, the distance as the score.
 */
package kd.bos.gptas.adapter.vectordb.milvus.service;

import io.milvus.grpc.SearchResults;
import io.milvus.param.dml.InsertParam;
import io.milvus.response.SearchResultsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.gptas.common.vectordb.model.VectorChunk;

public class MilvusConverter {

    private final String formId;

    public MilvusConverter(String formId) {
        this.formId = formId;
    }

    /**
     * The insert is column by column: each Field holds one value per chunk in list order, so row i
     * of every column is chunk i. Two chunks give five fields of two values each, or six with
     * groupId. newVersion must match the collection's layout from isNewVersionCollection, since a
     * column without a matching field, or a field without a column, does not fit the schema.
     */
    public List<InsertParam.Field> toMilvusFields(List<VectorChunk> vectorChunks, boolean newVersion) {
        List<InsertParam.Field> fields = new ArrayList<>(6);
        fields.add(new InsertParam.Field("id", column(vectorChunks, c -> c.getChunk().getId())));
        fields.add(new InsertParam.Field("vector", column(vectorChunks, VectorChunk::getVector)));
        fields.add(new InsertParam.Field("knowledgeId", column(vectorChunks, c -> c.getChunk().getKnowledgeId())));
        fields.add(new InsertParam.Field("repoId", column(vectorChunks, c -> c.getChunk().getRepoId())));
        fields.add(new InsertParam.Field("chunkType", column(vectorChunks, c -> c.getChunk().getChunkType())));
        if (newVersion) {
            fields.add(new InsertParam.Field("groupId", column(vectorChunks, c -> c.getChunk().getGroupId())));
        }
        return fields;
    }

    public List<VectorResult> toVectorResults(SearchResults results) {
        SearchResultsWrapper wrapper = new SearchResultsWrapper(results.getResults());
        List<VectorResult> vectorResults = new ArrayList<>(16);
        // Only the hits of query 0 are read, which matches the single vector that
        // MilvusCollectionManager.search sends.
        for (SearchResultsWrapper.IDScore score : wrapper.getIDScore(0)) {
            VectorResult vectorResult = new VectorResult();
            vectorResult.setFormId(formId);
            vectorResult.setChunkId(score.getLongID());
            // knowledgeId is an output field of the search, so it is there only because search
            // lists it in withOutFields.
            vectorResult.setKnowledgeId((Long) score.get("knowledgeId"));
            // The score is the L2 distance, where smaller means closer.
            vectorResult.setScore(score.getScore());
            vectorResults.add(vectorResult);
        }
        return vectorResults;
    }

    private static List<?> column(List<VectorChunk> vectorChunks, Function<VectorChunk, ?> value) {
        return vectorChunks.stream().map(value).collect(Collectors.toList());
    }
}
