/*
 * Looks up the AICC service record for a rerank number and chooses the rerank client from the
 * record's "llm" field, so callers get a RerankService without knowing which backend serves it. A
 * missing record raises a localized KDBizException. Every client is built with the same
 * rerankNumber, which it later uses to call the service.
 */
package kd.bos.gptas.adapter.rerank.kdai;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.adapter.rerank.kdai.service.DoubaoRerankService;
import kd.bos.gptas.adapter.rerank.kdai.service.HuaWeiRerankService;
import kd.bos.gptas.adapter.rerank.kdai.service.KDAIRerankService;
import kd.bos.gptas.api.RerankService;
import kd.bos.gptas.common.rerank.RerankFactory;
import kd.bos.gptas.servicehelper.AIServiceProxy;

public class KDAIRerankFactory implements RerankFactory {

	public RerankService getRerankService(String rerankNumber){
		Map<String,Object> service = (Map<String, Object>) AIServiceProxy.invokeAICCServiceMethod("AiccService","getService",rerankNumber);

		if(service == null){
			throw new KDBizException(ResManager.loadKDString("没有查询到指定服务数据","KDAIRerankFactory_0",
					"bos-gptas-adapter"));
		}

		String llmNumber = (String) service.get("llm");

		// A null "llm" value makes this string switch throw a NullPointerException instead of
		// reaching the default branch.
		switch (llmNumber){
			case "BAIDU_RERANK":
				return new KDAIRerankService(rerankNumber);
			case "SHENGTENG_RERANK":
				return new HuaWeiRerankService(rerankNumber);
			case "DOUBAO_RERANK":
				return new DoubaoRerankService(rerankNumber);
			// Any unrecognized llm value uses the generic KDAIRerankService request and response
			// format.
			default:
				return new KDAIRerankService(rerankNumber);
		}
	}
}
