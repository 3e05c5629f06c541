/*
 * Serves LLM requests through the AI platform's prompt service. llm submits the prompt
 * asynchronously, with a callback address aimed at KDAILLMCallback. It records the returned task
 * id in a newly created LLMDataCache entry, then returns an IterMessageStream that pulls output
 * through a KDAILLMCallbackProxy bound to that task id. syncLLM calls the prompt service directly
 * and returns its text. Both paths fall back to the gptas-default prompt when customParams is null
 * or has no promptNumber. markerAware only wraps an existing stream with marker handling.
 */
package kd.bos.gptas.adapter.llm.kdai.service;

import com.alibaba.fastjson.JSON;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.gptas.adapter.llm.kdai.callback.KDAILLMCallback;
import kd.bos.gptas.adapter.llm.kdai.callback.KDAILLMCallbackProxy;
import kd.bos.gptas.adapter.llm.kdai.model.KDAILLMAsnycResponse;
import kd.bos.gptas.adapter.llm.kdai.model.KDAIOpenAPIResponse;
import kd.bos.gptas.api.LLMService;
import kd.bos.gptas.api.llm.MarkedMessageStream;
import kd.bos.gptas.api.llm.Marker;
import kd.bos.gptas.api.llm.MessageStream;
import kd.bos.gptas.common.llm.cache.LLMDataCache;
import kd.bos.gptas.common.llm.marker.MarkerAwareMessageStream;
import kd.bos.gptas.common.llm.stream.BufferedMessageStream;
import kd.bos.gptas.common.llm.stream.IterMessageStream;
import kd.bos.gptas.config.ConfigurableItem;
import kd.bos.gptas.servicehelper.AIServiceProxy;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * KDAILLMService LLM服务实现类
 * 调用KDAI服务进行推理服务
 */
@SdkPublic
public class KDAILLMService implements LLMService {

    //使用本地配置进行预测
    @ConfigurableItem
    public static final String GPT_LOCAL_ENABLE = "gpt.local.enable";
    //本地环境使用的默认提示词语句
    public static final String LOCAL_PROMPTNUMBER = "gptas-default";

    private static Log logger = LogFactory.getLog(KDAILLMService.class);

    //AI平台集群标识
    private static final String AI_PARAM_CLOUDID = "ai";
    //GPTAS AppId码
    private static final String AI_PARAM_APPID = "gai";
    //回调类名称
    private static final String AI_PARAM_SERVICENAME = "GaiPromptService";
    //回调方法
    private static final String AI_PARAM_METHODNAME = "asyncCall";

    /**
     * 通过后台服务机制获取异步LLM输出
     *
     * @param input        问题输入
     * @param customParams 自定义参数
     */
    @Override
    public MessageStream llm(String input, Map<String, Object> customParams) {

        return getMessageOfDispatchService(input, customParams);
    }

    /**
     * 根据文本，以及标记，返回进行了标记操作的消息输出类
     *
     * @param messageStream llm的输出文本
     * @param markers       标记Markers
     */
    @Override
    public MarkedMessageStream markerAware(MessageStream messageStream, List<Marker> markers) {
        return new MarkerAwareMessageStream(messageStream, markers);
    }

    @Override
    public String syncLLM(String input, Map<String, Object> customParams) {
        // A non-string promptNumber is turned into text, so a value of 42 is sent as "42".
        Object promptNumber = customParams == null ? null : customParams.get("promptNumber");
        promptNumber = promptNumber == null ? LOCAL_PROMPTNUMBER : promptNumber;
        return AIServiceProxy.invokePromptService(String.valueOf(promptNumber), input);
    }

    /**
     * 使用后台服务机制，进行大模型预测
     *
     * @param input        问题输入
     * @param customParams 自定义参数
     */
    private MessageStream getMessageOfDispatchService(String input, Map<String, Object> customParams) {

        Object promptNumber = customParams == null ? null : customParams.get("promptNumber");
        promptNumber = promptNumber == null ? LOCAL_PROMPTNUMBER : promptNumber;

        //异步提交任务
        Map<String, Object> invokeResult = AIServiceProxy.invokePromptServiceAsync(
                buildCallBackInfo()
                , true,
                String.valueOf(promptNumber), input, new HashMap<>(1));

        // requireNonNull makes a null submit result fail here, before any cache entry is created.
        KDAILLMAsnycResponse llmAsyncResponse = KDAILLMAsnycResponse.convert(Objects.requireNonNull(invokeResult));
        // The entry gets a freshly generated id and is persisted once on creation. It is persisted
        // again after setTaskId so that the stored copy carries the task id.
        LLMDataCache llmDataCache = new LLMDataCache(ID.genStringId()).persist();
        //记录任务号，用于ai回写。
        llmDataCache.setTaskId(llmAsyncResponse.getTaskId()).persist();

        // An identity mapping: each message produced by the reader is passed on unchanged.
        Function<String, String> resultConsumer = msg -> {
            return msg;
        };

        // The same proxy instance is passed as both of the first two arguments of
        // IterMessageStream, and it is keyed by the task id from the submit call.
        KDAILLMCallbackProxy lineReader = new KDAILLMCallbackProxy(llmAsyncResponse.getTaskId());
        return new IterMessageStream(lineReader, lineReader, resultConsumer);

    }

    /**
     * 构造回调对象的地址
     */
    private Map<String, String> buildCallBackInfo() {

        // The callback address uses "bos" for both the cluster and the app. The service name is
        // taken from KDAILLMCallback's simple class name, so renaming that class changes the
        // address sent to the platform.
        Map<String, String> callBackInfo = new HashMap<>();
        //集群标识
        callBackInfo.put("cloudId", "bos");
        //发布和开发的app
        callBackInfo.put("appId", "bos");
        //回调类
        callBackInfo.put("serviceName", KDAILLMCallback.class.getSimpleName());
        //回调方法
        callBackInfo.put("methodName", "callBack");

        return callBackInfo;
    }

    /**
     * 本地测试模式下，将OpenAPI响应转换为消息输出
     */
    private MessageStream getMessageOfOpenApi(String input, Map<String, Object> customParams) {

        Object promptNumber = customParams == null ? null : customParams.get("promptNumber");

        JsonObject jsonObject = new JsonObject();

        KDAIOpenAPIResponse aiResponse = KDAIOpenAPIResponse.convert(jsonObject);

        return new BufferedMessageStream(aiResponse.getData().getLlmValue());
    }

    /**
     * Builds a non-streaming request body in which a null promptNumber becomes gptas-default and
     * varParams is always an empty map, then serializes it with fastjson.
     */
    private String buildOpenApiRequest(String input, String promptNumber) {
        Map<String, Object> ret = new HashMap<>();
        ret.put("stream", Boolean.FALSE);
        ret.put("promptNumber", promptNumber == null ? LOCAL_PROMPTNUMBER : promptNumber);
        ret.put("varParams", new HashMap<>(1));
        ret.put("input", input);

        return JSON.toJSONString(ret);
    }

}
