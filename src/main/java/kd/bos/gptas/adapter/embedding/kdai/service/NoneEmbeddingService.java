/*
 * Placeholder embedding service registered under the "None" model type that never calls the remote
 * service. Every text, single or batched, gets its own new 10-element vector of 0.1f, matching the
 * fixed dimension of 10.
 */
package kd.bos.gptas.adapter.embedding.kdai.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.gptas.common.embedding.exception.EmbeddingException;
import kd.bos.gptas.common.embedding.model.EmbeddingVector;

public class NoneEmbeddingService extends KDAIEmbeddingService {

    /**
     * Also used as the factory's switch label, so selecting "None" there builds this service.
     */
    public final static String MODEL_TYPE = "None";

    public NoneEmbeddingService(int dimension) {

    }

    @Override
    public EmbeddingVector embed(String text) throws EmbeddingException {
        // Only the vector is set; dimension and model are left unset on the returned object.
        EmbeddingVector embeddingVector = new EmbeddingVector();
        List<Float> list = new ArrayList<>(10);
        for (int i = 0; i<10 ;i ++) {
            list.add(0.1f);
        }
        embeddingVector.setVector(list);
        return embeddingVector;
    }

    @Override
    public List<EmbeddingVector> batchEmbed(List<String> texts) throws EmbeddingException {
        List<EmbeddingVector>  list = new ArrayList<>(texts.size());
        // Builds one vector per text in input order, which the caching wrapper relies on when
        // mapping results back to missing texts.
        for(String text: texts) {
            list.add(embed(text));
        }
        return list;
    }

    @Override
    public String getModelType() {
        return MODEL_TYPE;
    }

    @Override
    public int dimension() {
        return 10;
    }

    @Override
    public boolean supportBatch() {
        return false;
    }

    @Override
    protected List<EmbeddingVector> parseResponse(String response) throws EmbeddingException {
        return null;
    }
}
