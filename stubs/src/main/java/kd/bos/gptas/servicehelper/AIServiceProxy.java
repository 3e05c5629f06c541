/*
 * Stand-in for the remote AI platform and the model services behind it. Its service table is
 * aicc-services.properties (number=type[,dimension]). Embedding services answer vectors made from
 * each text (character n-grams hashed into the dimension, then normalised), in the reply format of
 * their type; rerank services score each document by the cosine of its vector and the query's.
 * Every answered call is recorded as an aicc_task row. The prompt service answers a text made
 * from the prompt number and the input, and the asynchronous one sends it word by word to the
 * callback service that bos-services.properties names.
 */
package kd.bos.gptas.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AIServiceProxy {

    private static final Log log = LogFactory.getLog(AIServiceProxy.class);

    private static final Properties SERVICES = load("aicc-services.properties");
    private static final Properties BOS_SERVICES = load("bos-services.properties");

    /** The dimension of the vectors a rerank compares. */
    private static final int RERANK_DIMENSION = 256;

    private static final int CALLBACK_TRIES = 20;

    public static Map<String, String> invokeAICCService(Map<String, String> context, String number, String paramsJson) {
        Map<String, String> result = new HashMap<>(4);
        String service = SERVICES.getProperty(number);
        if (service == null) {
            result.put("errorCode", "404");
            result.put("message", "No AI service numbered " + number);
            return result;
        }
        String[] typeAndDimension = service.split(",");
        JSONObject params = JSON.parseObject(paramsJson);
        String body = typeAndDimension[0].endsWith("_RERANK")
                ? rerank(typeAndDimension[0], params) : embed(typeAndDimension, params);
        DynamicObject task = new DynamicObject("aicc_task");
        String id = ID.genStringId();
        task.set("id", Long.valueOf(id));
        task.set("totaltokens", 0L);
        task.set("prompttokens", 0L);
        SaveServiceHelper.update(task);
        result.put("errorCode", "0");
        result.put("id", id);
        result.put("result", body);
        return result;
    }

    /**
     * Answers only AiccService.getService(number): the service's number and type, or null.
     */
    public static Object invokeAICCServiceMethod(String className, String methodName, Object... args) {
        if (!"AiccService".equals(className) || !"getService".equals(methodName)) {
            throw new KDBizException("No AI platform method " + className + "." + methodName);
        }
        String service = SERVICES.getProperty(String.valueOf(args[0]));
        if (service == null) {
            return null;
        }
        Map<String, Object> record = new HashMap<>(4);
        record.put("number", args[0]);
        record.put("llm", service.split(",")[0]);
        return record;
    }

    public static String invokePromptService(String promptNumber, String input) {
        return "[" + promptNumber + "] " + input;
    }

    public static Map<String, Object> invokePromptServiceAsync(Map<String, String> callbackInfo, boolean stream,
            String promptNumber, String input, Map<String, Object> varParams) {
        String taskId = ID.genStringId();
        Thread worker = new Thread(() -> callBack(callbackInfo, taskId, invokePromptService(promptNumber, input)),
                "ai-prompt-" + taskId);
        worker.setDaemon(true);
        worker.start();
        Map<String, Object> result = new HashMap<>(2);
        result.put("taskId", taskId);
        return result;
    }

    /**
     * Calls the callback service once per word; a call that throws (the task may not be recorded
     * yet) is tried again about 100 ms later.
     */
    private static void callBack(Map<String, String> callbackInfo, String taskId, String answer) {
        String[] words = answer.split("(?<= )");
        for (int i = 0; i < words.length; i++) {
            Map<String, Object> message = new HashMap<>(4);
            message.put("taskId", taskId);
            message.put("result", words[i]);
            message.put("finish", i == words.length - 1);
            for (int attempt = 1; ; attempt++) {
                try {
                    Class<?> type = Class.forName(BOS_SERVICES.getProperty(callbackInfo.get("serviceName")));
                    type.getMethod(callbackInfo.get("methodName"), Map.class)
                            .invoke(type.getDeclaredConstructor().newInstance(), message);
                    break;
                } catch (Exception e) {
                    if (attempt == CALLBACK_TRIES) {
                        log.error("Callback of task {} failed", taskId, e);
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }
    }

    private static String embed(String[] typeAndDimension, JSONObject params) {
        String type = typeAndDimension[0];
        List<String> texts = params.getJSONArray("EMBEDDING_HUAWEI_TEI".equals(type) ? "inputs" : "input")
                .toJavaList(String.class);
        int dimension = params.containsKey("dimension")
                ? params.getIntValue("dimension") : Integer.parseInt(typeAndDimension[1]);
        List<float[]> vectors = texts.stream().map(t -> vectorOf(t, dimension)).collect(Collectors.toList());
        if ("EMBEDDING_HUAWEI_TEI".equals(type)) {
            return JSON.toJSONString(vectors);
        }
        List<Map<String, Object>> data = vectors.stream()
                .map(v -> Collections.<String, Object>singletonMap("embedding", v)).collect(Collectors.toList());
        if ("SHENGTENG_EMBEDDING".equals(type)) {
            return JSON.toJSONString(data);
        }
        JSONObject body = new JSONObject();
        body.put("data", data);
        body.put("usage", usage(texts.stream().mapToInt(String::length).sum()));
        return body.toJSONString();
    }

    private static String rerank(String type, JSONObject params) {
        String query;
        List<String> documents;
        if ("DOUBAO_RERANK".equals(type)) {
            List<JSONObject> datas = params.getJSONArray("datas").toJavaList(JSONObject.class);
            query = datas.isEmpty() ? "" : datas.get(0).getString("query");
            documents = datas.stream().map(d -> d.getString("content")).collect(Collectors.toList());
        } else {
            query = params.getString("query");
            documents = params.getJSONArray("SHENGTENG_RERANK".equals(type) ? "texts" : "documents")
                    .toJavaList(String.class);
        }
        float[] queryVector = vectorOf(query, RERANK_DIMENSION);
        List<Float> scores = new ArrayList<>(documents.size());
        int tokens = query.length();
        for (String document : documents) {
            float[] documentVector = vectorOf(document, RERANK_DIMENSION);
            float dot = 0;
            for (int i = 0; i < RERANK_DIMENSION; i++) {
                dot += queryVector[i] * documentVector[i];
            }
            scores.add(dot);
            tokens += document.length();
        }
        JSONObject body = new JSONObject();
        if ("DOUBAO_RERANK".equals(type)) {
            JSONObject data = new JSONObject();
            data.put("scores", scores);
            data.put("token_usage", tokens);
            body.put("data", data);
            body.put("request_id", ID.genStringId());
            return body.toJSONString();
        }
        List<Integer> order = IntStream.range(0, scores.size()).boxed()
                .sorted((a, b) -> Float.compare(scores.get(b), scores.get(a))).collect(Collectors.toList());
        String scoreKey = "SHENGTENG_RERANK".equals(type) ? "score" : "relevance_score";
        List<Map<String, Object>> results = new ArrayList<>(order.size());
        int topN = params.getIntValue("top_n");
        for (Integer index : order.subList(0, topN > 0 ? Math.min(topN, order.size()) : order.size())) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("index", index);
            item.put(scoreKey, scores.get(index));
            results.add(item);
        }
        if ("SHENGTENG_RERANK".equals(type)) {
            return JSON.toJSONString(results);
        }
        body.put("id", ID.genStringId());
        body.put("results", results);
        body.put("usage", usage(tokens));
        return body.toJSONString();
    }

    /**
     * Hashes the text's character 1-, 2- and 3-grams into a vector of the dimension and normalises
     * it, so that the same text gives the same vector and similar texts near ones.
     */
    private static float[] vectorOf(String text, int dimension) {
        float[] vector = new float[dimension];
        for (int n = 1; n <= 3; n++) {
            for (int i = 0; i + n <= text.length(); i++) {
                vector[Math.floorMod(text.substring(i, i + n).hashCode(), dimension)] += 1;
            }
        }
        double norm = 0;
        for (float value : vector) {
            norm += value * value;
        }
        for (int i = 0; norm > 0 && i < dimension; i++) {
            vector[i] /= (float) Math.sqrt(norm);
        }
        return vector;
    }

    private static Map<String, Object> usage(int tokens) {
        Map<String, Object> usage = new HashMap<>(4);
        usage.put("prompt_tokens", tokens);
        usage.put("total_tokens", tokens);
        return usage;
    }

    private static Properties load(String resource) {
        Properties properties = new Properties();
        try (InputStream in = AIServiceProxy.class.getClassLoader().getResourceAsStream(resource)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
        return properties;
    }
}
