package net.zalvovan.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * JSON to Java collections for the Unity bridge (com.zalvovan.util.Utils typed to what the caller holds).
 */
public class Utils {
	@SuppressWarnings("unchecked")
	public static <T> List<T> toList(JSONArray array) throws JSONException {
		// The cast goes through a wildcard because List<Object> cannot be cast to List<T>
		// directly. Elements are unchecked, so a wrong T fails with ClassCastException only when
		// an element is read.
		return (List<T>) (List<?>) com.zalvovan.util.Utils.toList(array);
	}

	@SuppressWarnings("unchecked")
	public static <V> Map<String, V> toMap(JSONObject object) throws JSONException {
		return (Map<String, V>) (Map<String, ?>) com.zalvovan.util.Utils.toMap(object);
	}
}
