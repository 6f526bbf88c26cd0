/*
 * Tests a JSON item in a mode chosen by kind against an expected id. Kind 0 accepts an object with
 * video or images whose aweme id matches, but passes it when no id can be compared. Any other kind
 * requires an exact note id match plus the media and title fields checked by
 * XhsMediaParser.hasMediaFields.
 */
package douyin;

import app.media.JsonPredicate;
import xiaohongshu.XhsMediaParser;

import org.json.JSONObject;

public final class DouyinItemFilter implements JsonPredicate {
    public final int kind;
    public final String expectedId;

    public DouyinItemFilter(String expectedId, int kind) {
        this.kind = kind;
        this.expectedId = expectedId;
    }

    @Override
    public final boolean test(JSONObject item) {
        switch (kind) {
            case 0: {
                if (!item.has("video") && !item.has("images")) {
                    return false;
                }

                String itemId = DouyinUrlUtils.firstNonBlank(item.optString("aweme_id"), item.optString("awemeId"), item.optString("item_id"));
                // Lenient by design: a null or empty expectedId, or an item that has none of the
                // three id keys, is accepted, so expectedId "123" still passes an item with no
                // aweme_id, awemeId or item_id.
                return expectedId == null || expectedId.isEmpty() || itemId.isEmpty() || expectedId.equals(itemId);
            }
            default: {
                String noteId = XhsMediaParser.firstNonBlank(item.optString("noteId"), item.optString("id"));
                // In this mode expectedId must not be null, and the comparison is exact with no
                // fallback.
                return expectedId.equals(noteId) && XhsMediaParser.hasMediaFields(item);
            }
        }
    }
}
