/*
 * The AI platform's OpenAPI answer to a prompt: the LLM's text under data.llmValue. convert reads
 * it from the reply's JSON with gson.
 */
package kd.bos.gptas.adapter.llm.kdai.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class KDAIOpenAPIResponse {

    private Data data;

    public static KDAIOpenAPIResponse convert(JsonObject jsonObject) {
        return new Gson().fromJson(jsonObject, KDAIOpenAPIResponse.class);
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private String llmValue;

        public String getLlmValue() {
            return llmValue;
        }
    }
}
