/*
 * Stand-in for the JsBridge library's BridgeWebView (not served by any registry): a WebView that keeps Java
 * handlers by name, lets the page call them and get the answer back, and lets Java call the page's handlers.
 * Its page side is its own small protocol: the object window.NativeBridge (callHandler, respond), wrapped by
 * the script PAGE_SCRIPT, which is put into every page when it has loaded and defines
 * window.WebViewJavascriptBridge {registerHandler, callHandler}, then fires "WebViewJavascriptBridgeReady".
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BridgeWebView extends WebView {
    public static final String PAGE_OBJECT = "NativeBridge";

    public static final String PAGE_SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var handlers={},callbacks={},seq=0;"
            + "function text(d){return typeof d==='string'?d:JSON.stringify(d||{});}"
            + "window.WebViewJavascriptBridge={"
            + "registerHandler:function(name,fn){handlers[name]=fn;},"
            + "callHandler:function(name,data,cb){var id='';if(cb){id='js_cb_'+(++seq);callbacks[id]=cb;}"
            + "NativeBridge.callHandler(name,text(data),id);},"
            + "_handleResponseFromNative:function(id,data){var cb=callbacks[id];if(cb){delete callbacks[id];cb(data);}},"
            + "_handleMessageFromNative:function(name,data,id){var fn=handlers[name];"
            + "var respond=function(r){NativeBridge.respond(id,text(r));};if(fn){fn(data,respond);}else{respond('{}');}}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private long uniqueId;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageSide(), PAGE_OBJECT);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                evaluateJavascript(PAGE_SCRIPT, null);
            }
        });
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /** Calls the page's handler; the page's answer comes back through the callback. */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String callbackId = "java_cb_" + (++uniqueId);
        responseCallbacks.put(callbackId, callBack);
        runScript("WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(handlerName) + ","
                + JSONObject.quote(data) + "," + JSONObject.quote(callbackId) + ")");
    }

    private void runScript(final String script) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(script, null);
                }
            });
        }
    }

    /** The page side of the bridge, reachable from the page as window.NativeBridge. */
    public class PageSide {
        /** The page calls a Java handler; the answer goes to the page's callback callbackId ("" for none). */
        @JavascriptInterface
        public void callHandler(final String handlerName, final String data, final String callbackId) {
            post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    if (handler == null) {
                        return;
                    }
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String response) {
                            if (!callbackId.isEmpty()) {
                                runScript("WebViewJavascriptBridge._handleResponseFromNative(" + JSONObject.quote(callbackId)
                                        + "," + JSONObject.quote(response) + ")");
                            }
                        }
                    });
                }
            });
        }

        /** The page answers a call that Java made with callHandler. */
        @JavascriptInterface
        public void respond(final String callbackId, final String data) {
            post(new Runnable() {
                @Override
                public void run() {
                    CallBackFunction callBack = responseCallbacks.remove(callbackId);
                    if (callBack != null) {
                        callBack.onCallBack(data);
                    }
                }
            });
        }
    }
}
