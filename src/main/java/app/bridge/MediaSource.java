/*
 * Holds a media URL, a live-video URL and base request headers, and builds header sets for a
 * target URL based on the site it belongs to. headersFor works on a copy, so the stored headers
 * stay the same across calls. Each call adds site-specific Referer, Accept or Origin values and
 * falls back to a generic mobile User-Agent.
 */
package app.bridge;

import java.util.LinkedHashMap;
import java.util.Locale;

public final class MediaSource {
        public final String url;
        public final String liveVideoUrl;
        public final LinkedHashMap headers;

        public MediaSource(String url, String liveVideoUrl, LinkedHashMap headers) {
            // A null url becomes empty. The live-video URL must not be null, since it is trimmed
            // without a check.
            this.url = url == null ? "" : url.trim();
            this.liveVideoUrl = liveVideoUrl.trim();
            this.headers = headers;
        }

        // 按目标地址所属站点补充 Referer / Accept / User-Agent 请求头
        public LinkedHashMap headersFor(String target) {
            // The base headers must not be null here, since copying a null map throws.
            LinkedHashMap copy = new LinkedHashMap(headers);
            // Matching is case-insensitive substring matching on the whole URL, so host, path or
            // query text can all select a site; a null target matches nothing and only gets the
            // default User-Agent.
            String lowerTarget = (target == null ? "" : target.trim()).toLowerCase(Locale.ROOT);
            boolean targetIsSina = lowerTarget.contains("sinaimg") || lowerTarget.contains("weibo");
            boolean targetIsXhs = lowerTarget.contains("xhscdn") || lowerTarget.contains("xiaohongshu");
            boolean targetIsKuaishou = lowerTarget.contains("kuaishou") || lowerTarget.contains("kwimgs") || lowerTarget.contains("gifshow");
            boolean targetIsTwitter = lowerTarget.contains("twimg") || lowerTarget.contains("://x.com") || lowerTarget.contains("://www.x.com") || lowerTarget.contains("://mobile.x.com") || lowerTarget.contains("twitter.com");
            boolean targetIsMiui = lowerTarget.contains("xiaomi.cn") || lowerTarget.contains("miui.com") || lowerTarget.contains("vip.w.xk.miui.com");
            boolean targetIsWechat = lowerTarget.contains("mmbiz.qpic.cn") || lowerTarget.contains("mmecoa.qpic.cn") || lowerTarget.contains("mpvideo") || lowerTarget.contains("vweixinf") || lowerTarget.contains("bcvideo.qpic.cn") || lowerTarget.contains("mp.weixin.qq.com");
            boolean targetIsDouyin = lowerTarget.contains("douyin") || lowerTarget.contains("iesdouyin") || lowerTarget.contains("tos-cn");
            // The branches are checked in order and only the first match applies; for example, a
            // URL containing both weibo and douyin gets only the Weibo Referer. Every branch
            // except WeChat overwrites a Referer from the base headers.
            if (targetIsSina) {
                copy.put("Referer", "https://weibo.com/");
                copy.put("Accept", "*/*");
            } else if (targetIsXhs) {
                copy.put("Referer", "https://www.xiaohongshu.com/");
            } else if (targetIsKuaishou) {
                copy.put("Referer", "https://www.kuaishou.com/");
            } else if (targetIsTwitter) {
                copy.put("Referer", "https://x.com/");
                copy.put("Accept", "*/*");
            } else if (targetIsMiui) {
                copy.put("Referer", "https://web.vip.miui.com/");
                copy.put("Accept", "*/*");
            } else if (targetIsWechat) {
                // Unlike the other sites, WeChat keeps a caller-supplied Referer and User-Agent
                // and fills them in only when they are absent.
                if (!copy.containsKey("Referer")) copy.put("Referer", "https://mp.weixin.qq.com/");
                if (!copy.containsKey("User-Agent")) copy.put("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 MicroMessenger/8.0.50");
                copy.put("Accept", "*/*");
            } else if (targetIsDouyin) {
                copy.put("Referer", "https://www.douyin.com/");
                copy.put("Origin", "https://www.douyin.com");
            }
            // This runs after every branch, so the generic User-Agent is added only when neither
            // the base headers nor the WeChat branch supplied one; the key check is
            // case-sensitive, so a base header named user-agent would not block it.
            if (!copy.containsKey("User-Agent")) {
                copy.put("User-Agent", "Mozilla/5.0 (Linux; Android 13; WatermarkDuck) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0 Mobile Safari/537.36");
            }
            return copy;
        }

}
