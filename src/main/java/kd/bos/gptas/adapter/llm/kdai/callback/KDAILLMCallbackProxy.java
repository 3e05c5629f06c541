/*
 * Reads an asynchronous LLM answer as KDAILLMCallback writes it into the task's LLMDataCache:
 * hasNext polls until a message past those already returned arrives (true) or the task is finished
 * (false); 60 seconds with no news fails. close ends the reading.
 */
package kd.bos.gptas.adapter.llm.kdai.callback;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.gptas.common.llm.cache.LLMDataCache;

public class KDAILLMCallbackProxy implements Iterator<String>, Closeable {

    private static final long TIMEOUT_MILLIS = 60_000L;
    private static final long POLL_MILLIS = 50L;

    private final String taskId;
    private int returned;
    private volatile boolean closed;

    public KDAILLMCallbackProxy(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public boolean hasNext() {
        long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!closed) {
            LLMDataCache llmDataCache = LLMDataCache.getByTaskId(taskId);
            if (llmDataCache != null) {
                // Read finished first: the last message is appended before the task is marked.
                boolean finished = llmDataCache.isFinished();
                if (llmDataCache.getMessages().size() > returned) {
                    return true;
                }
                if (finished) {
                    return false;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                throw new KDBizException(ResManager.loadKDString("等待大模型输出超时：", "KDAILLMCallbackProxy_0",
                        "bos-gptas-adapter") + taskId);
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return LLMDataCache.getByTaskId(taskId).getMessages().get(returned++);
    }

    @Override
    public void close() {
        closed = true;
    }
}
