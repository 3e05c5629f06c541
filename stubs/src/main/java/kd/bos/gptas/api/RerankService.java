/*
 * Stand-in for the host platform's rerank service interface.
 */
package kd.bos.gptas.api;

import java.util.List;

import kd.bos.gptas.api.rerank.RerankResult;
import kd.bos.gptas.api.vector.Chunk;

public interface RerankService {

    List<RerankResult> rerank(String content, List<Chunk> chunks, int topK);
}
