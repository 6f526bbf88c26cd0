/*
 * Tests a JSON item in a mode chosen by kind: 0 requires the keys bvid, cid and title, and any
 * other value delegates to XhsMediaParser.hasMediaFields.
 */
package bilibili;

import app.media.JsonPredicate;
import xiaohongshu.XhsMediaParser;

import org.json.JSONObject;

public final class BiliPayloadCheck implements JsonPredicate {
    public final int kind;

    public BiliPayloadCheck(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(JSONObject item) {
        switch (kind) {
            case 0: return item.has("bvid") && item.has("cid") && item.has("title");
            default: return XhsMediaParser.hasMediaFields(item);
        }
    }
}
