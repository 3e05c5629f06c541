/*
 * One message of an asynchronous LLM task as the AI platform sends it: the task id, a piece of the
 * answer, and whether it is the last piece. convert reads it from the platform's map.
 */
package kd.bos.gptas.adapter.llm.kdai.model;

import java.util.Map;

public class KDAILLMAsnycResponse {

    private String taskId;
    private String result;
    private boolean finish;

    public static KDAILLMAsnycResponse convert(Map<String, Object> map) {
        KDAILLMAsnycResponse response = new KDAILLMAsnycResponse();
        Object taskId = map.get("taskId");
        Object result = map.get("result");
        response.taskId = taskId == null ? null : String.valueOf(taskId);
        response.result = result == null ? null : String.valueOf(result);
        response.finish = Boolean.parseBoolean(String.valueOf(map.get("finish")));
        return response;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getResult() {
        return result;
    }

    public boolean isFinish() {
        return finish;
    }
}
