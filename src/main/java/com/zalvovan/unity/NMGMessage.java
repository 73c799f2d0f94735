/*
 * Builds the JSON payload sent to Unity: a `handlerNum`, an optional `"result"` object made from a
 * `Result`, and any extra keys added through `put`. `put` turns nested maps and iterables into
 * JSON objects and arrays, and `toString` gives the text form.
 */
package com.zalvovan.unity;

import com.zalvovan.Result;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NMGMessage {

    /**
     * Filled by the constructors and by `put`; read only by `toString`.
     */
    JSONObject message = new JSONObject();

    public NMGMessage(int handlerNum) {
        putHandler(handlerNum);
    }

    public NMGMessage(int handlerNum, Result result) {
        putHandler(handlerNum);
        putResult(result);
    }

    private void putHandler(int handlerNum) {
        try {
            message.put("handlerNum", handlerNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putResult(Result result) {

        // A null `Result` leaves out the `"result"` key. `message.put` runs last, so if any field
        // fails, the whole `"result"` object is dropped rather than sent half-filled.
        if (null != result) {
            JSONObject jsonResult = new JSONObject();
            try {
                jsonResult.put("domain", result.getDomain());
                jsonResult.put("code", result.getCode());
                jsonResult.put("detailCode", result.getDetailCode());
                jsonResult.put("message", result.getMessage());
                message.put("result", jsonResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void put(String key, Object value) {

        // Null values are ignored, so callers can pass optional data without checking it first;
        // the key is then simply absent.
        if (null != value) {
            try {
                message.put(key, toJSON(value));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts recursively: any `Map` becomes a `JSONObject` keyed by `key.toString()`, and any
     * `Iterable` becomes a `JSONArray`. For example, a list holding a map of `"a"` to `1` becomes
     * `[{"a":1}]`. Any other value is returned as it is.
     */
    private Object toJSON(Object object){
        if(object instanceof Map){
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for(Object key : map.keySet()){
                try {
                    json.put(key.toString(), toJSON(map.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return json;
        } else if(object instanceof Iterable){
            JSONArray json = new JSONArray();
            for(Object value : ((Iterable)object)){
                json.put(toJSON(value));
            }
            return json;
        } else{
            return object;
        }
    }

    @Override
    public String toString() {
        return message.toString();
    }
}
