package app.bridge;

import com.shuiyinya.app.MainActivity;

/**
 * Forwards save progress to the page as an unfinished progress script. The activity field must
 * hold a MainActivity.
 */
public final class ProgressReporter {
    public final Object activity;
                public ProgressReporter(Object activity) { this.activity = activity; }
                public void reportProgress(long completed, long total) {
                    ((MainActivity) activity).evaluateScript(MainActivity.progressScript(false, completed, total, "正在保存…"));
                }
            }
