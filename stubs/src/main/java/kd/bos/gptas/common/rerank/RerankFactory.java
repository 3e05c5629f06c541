/*
 * Stand-in for the host platform's rerank plug-in point: builds the service of a rerank number.
 */
package kd.bos.gptas.common.rerank;

import kd.bos.gptas.api.RerankService;

public interface RerankFactory {

    RerankService getRerankService(String rerankNumber);
}
