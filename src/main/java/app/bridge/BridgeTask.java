/*
 * Runs one of four bridge jobs, chosen by taskType. Type 0 parses a link and type 1 saves a
 * bundled reward image, and both report back to the page through the MainActivity in target. Type
 * 2 fetches a resource and emits it, and any other value forwards an analytics event to the
 * AnalyticsTracker in target. What argument and payload mean depends on the type, so callers must
 * pair them with the matching target class or the casts in run fail.
 */
package app.bridge;

import com.shuiyinya.app.MainActivity;

import app.analytics.AnalyticsTracker;
import app.export.ExportResult;
import app.export.MediaExporter;
import app.media.FetchPageException;
import app.media.ParseResult;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class BridgeTask implements Runnable {
        public final int taskType;
        public final Object target;
        public final String argument;
        public final Serializable payload;
        
        public BridgeTask(Object target, String argument, Serializable payload, int taskType) { this.taskType = taskType; this.target = target; this.argument = argument; this.payload = payload; }
    @Override public void run() {
            switch (taskType) {
                
                case 0:
                {
                    MainActivity activity = (MainActivity) target;
                    String joined;
                    try {
                        ParseResult parse = activity.linkResolver.extract(argument);
                        activity.cacheResources(parse); joined = parse.toJson();
                    }
                    catch (FetchPageException parseError) {
                        // A fetch failure keeps its own code, message and detail. JSONObject.quote
                        // escapes each of them, so this hand-built object stays valid JSON even
                        // when the text holds quotes or newlines.
                        joined = "{\"ok\":false,"
                                + "\"code\":" + JSONObject.quote(parseError.code) + ","
                                + "\"error\":" + JSONObject.quote(parseError.getMessage()) + ","
                                + "\"diagnostic\":" + JSONObject.quote(parseError.detail) + "}";
                    } catch (Exception e) { joined = MainActivity.errorJson("PARSE_FORMAT_ERROR", "解析结果处理失败", "bridge:parse:".concat(e.getClass().getSimpleName())); }
                    // For this type payload carries the page's callback id, so each outcome
                    // (success, fetch failure or other failure) is emitted under it exactly once.
                    activity.emitEvent("onParseResult", (String) payload, joined); break;
                }
                case 1:
                {
                    MainActivity activity = (MainActivity) target;
                    UpdateConfigLoader reward;
                    ExportResult exportResult = null;
                    // Any argument other than the two recognised values leaves reward null, and
                    // the task ends with a finished batch of one failed item.
                    if ("wechat".equals(argument)) {
                        reward = new UpdateConfigLoader("assets/app/wechat-reward-code.jpg", "水印鸭微信赞赏码");
                    } else if ("alipay".equals(argument)) {
                        reward = new UpdateConfigLoader("assets/app/alipay-business-reward-code.jpg", "水印鸭支付宝赞赏码");
                    } else {
                        reward = null;
                    }
                    String callbackId = (String) payload;
                    if (reward == null) {
                        // The numeric arguments follow the order done, total, success, failed, so
                        // this reports 0 of 1 done with 1 failed.
                        activity.evaluateScript(MainActivity.buildBatchScript(callbackId, true, 0, 1, 0, 1, "赞赏码类型无效"));
                        break;
                    }
                    activity.evaluateScript(MainActivity.buildBatchScript(callbackId, false, 0, 1, 0, 0, "准备保存赞赏码…"));
                    try {
                        // reward.source is the asset path and reward.store is the name passed to
                        // the exporter.
                        byte[] bytes = MainActivity.readBytes(activity.getAssets().open((String) reward.source));
                        exportResult = MediaExporter.saveImage(activity, bytes, (String) reward.store);
                    } catch (Exception e) {
                        exportResult = ExportResult.failure("赞赏码保存失败", 0);
                    }
                    // An empty failure message falls back to the generic save-failed text.
                    String status = exportResult.success ? "赞赏码已保存，可以打开微信或支付宝扫一扫" : (exportResult.message.isEmpty() ? "赞赏码保存失败" : exportResult.message);
                    // The final report always has total 1 and done 1. A success gives success 1
                    // and failed 0, and a failure gives 0 and 1.
                    int success = exportResult.success ? 1 : 0; activity.evaluateScript(MainActivity.buildBatchScript(callbackId, true, 1, 1, success, 1 - success, status)); break;
                }
                case 2:
                {
                    MainActivity activity = (MainActivity) target;
                    // Here payload names the resource to fetch and argument is the id the result
                    // is emitted under.
                    String payloadText = MainActivity.fetchResource((String) payload);
                    activity.emitEvent("onServiceResource", argument, payloadText); break;
                }
                // Any other taskType treats target as the tracker, argument as the event name and
                // payload as its parameter map.
                default:
                    ((AnalyticsTracker) target).trackEvent(argument, (LinkedHashMap<String, Object>) payload);
            }
        }
}
