// Stand-in for the Persona.ly SDK's ConsoleWebChromeClient: calls onPageLoaded() when a page finishes.
package ly.persona.sdk.util;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ConsoleWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int progress) {
        if (progress == 100) onPageLoaded();
    }

    public void onPageLoaded() { }
}
