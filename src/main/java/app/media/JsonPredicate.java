package app.media;

import org.json.JSONObject;

/**
 * Decides whether an object found while walking page JSON is the one being looked for.
 */
public interface JsonPredicate {
    boolean test(JSONObject item);
}
