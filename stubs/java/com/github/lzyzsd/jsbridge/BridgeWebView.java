package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for JsBridge's web view (the library is not on Maven Central). Each page it loads gets
 * window.WebViewJavascriptBridge.callHandler(name, data, callback); the call reaches the handler
 * registered under that name on the main thread, and every answer goes back to the callback.
 */
public class BridgeWebView extends WebView {
    private static final String BRIDGE_JS = "window.WebViewJavascriptBridge={callbacks:{},seq:0,"
            + "callHandler:function(n,d,cb){var id='cb_'+(++this.seq);this.callbacks[id]=cb;"
            + "JsBridgeNative.send(n,typeof d==='string'?d:JSON.stringify(d),id);},"
            + "_reply:function(id,data){var cb=this.callbacks[id];if(cb)cb(data);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));";
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BridgeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Native(), "JsBridgeNative");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                evaluateJavascript(BRIDGE_JS, null);
            }
        });
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /** What the page's script calls. */
    public class Native {
        @JavascriptInterface
        public void send(final String handlerName, final String data, final String callbackId) {
            final CallBackFunction answer = new CallBackFunction() {
                @Override
                public void onCallBack(final String reply) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            evaluateJavascript("WebViewJavascriptBridge._reply(" + JSONObject.quote(callbackId)
                                    + "," + JSONObject.quote(reply) + ")", null);
                        }
                    });
                }
            };
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    // A name with no registered handler is answered here with an error object,
                    // unlike JsBridge, which finds no handler under that name and then calls
                    // nothing, so the page's callback never fires.
                    if (handler == null) {
                        answer.onCallBack("{\"error\":\"no handler " + handlerName + "\"}");
                    } else {
                        handler.handler(data, answer);
                    }
                }
            });
        }
    }
}
