package app.bridge;

import com.shuiyinya.app.MainActivity;

/**
 * Forwards save progress to the page as an unfinished progress script. The target must be a
 * MainActivity to report; PageJson.collectUrls hands a list in it instead.
 */
public final class ProgressReporter {
    public final Object target;
                public ProgressReporter(Object target) { this.target = target; }
                public void reportProgress(long completed, long total) {
                    ((MainActivity) target).evaluateScript(MainActivity.progressScript(false, completed, total, "正在保存…"));
                }
            }
