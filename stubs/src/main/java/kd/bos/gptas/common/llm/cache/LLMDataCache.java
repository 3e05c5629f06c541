/*
 * Stand-in for the host platform's cache of one LLM task's output: the messages received so far
 * and whether the task has finished. persist keeps the entry by task id for the whole process.
 */
package kd.bos.gptas.common.llm.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LLMDataCache {

    private static final Map<String, LLMDataCache> BY_TASK_ID = new ConcurrentHashMap<>();

    private final String id;
    private volatile String taskId;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile boolean finished;

    public LLMDataCache(String id) {
        this.id = id;
    }

    public static LLMDataCache getByTaskId(String taskId) {
        return taskId == null ? null : BY_TASK_ID.get(taskId);
    }

    public LLMDataCache setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }

    public LLMDataCache persist() {
        if (taskId != null) {
            BY_TASK_ID.put(taskId, this);
        }
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
