/*
 * The service the AI platform calls back, once per piece of an asynchronous LLM answer (the
 * address KDAILLMService.buildCallBackInfo sends). Each piece is appended to the task's
 * LLMDataCache, which is marked finished with the last one; KDAILLMCallbackProxy reads it from
 * there.
 */
package kd.bos.gptas.adapter.llm.kdai.callback;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.adapter.llm.kdai.model.KDAILLMAsnycResponse;
import kd.bos.gptas.common.llm.cache.LLMDataCache;

public class KDAILLMCallback {

    public void callBack(Map<String, Object> result) {
        KDAILLMAsnycResponse response = KDAILLMAsnycResponse.convert(result);
        LLMDataCache llmDataCache = LLMDataCache.getByTaskId(response.getTaskId());
        if (llmDataCache == null) {
            throw new KDBizException(ResManager.loadKDString("没有查询到指定任务：", "KDAILLMCallback_0",
                    "bos-gptas-adapter") + response.getTaskId());
        }
        if (response.getResult() != null) {
            llmDataCache.addMessage(response.getResult());
        }
        if (response.isFinish()) {
            llmDataCache.setFinished(true);
        }
        llmDataCache.persist();
    }
}
