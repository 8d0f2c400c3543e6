/*
 * Checks that ChromeDebugClient reports a web page's console message as handled and logs it under
 * the ChromeClient tag.
 */
package gov.zenleza.lmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChromeDebugClientTest {

    @Test
    public void consoleMessagesGoToLogcatAndAreHandled() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        webView.setWebChromeClient(new ChromeDebugClient());

        boolean handled = shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("ready", "file:///app.js", 12, ConsoleMessage.MessageLevel.LOG));

        assertTrue(handled);
        // Source, line number and message are joined as "JavaScript Console: " + source + " - " +
        // line + ":" + message.
        assertEquals("JavaScript Console: file:///app.js - 12:ready", ShadowLog.getLogsForTag("ChromeClient").get(0).msg);
    }
}
