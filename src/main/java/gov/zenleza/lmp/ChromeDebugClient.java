/*
 * Writes each JavaScript console message to the debug log with its source and line number;
 * returning true marks the message handled.
 */
package gov.zenleza.lmp;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class ChromeDebugClient extends WebChromeClient {
    final String TAG = "ChromeClient";

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.d(TAG, "JavaScript Console: " + cm.sourceId() + " - " + cm.lineNumber() + ":" + cm.message());
        return true;
    }
}
