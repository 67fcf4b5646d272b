package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for DSBridge's DWebView (wendu.dsbridge is served by no registry here): a WebView whose page
 * calls the @JavascriptInterface methods of the objects added with addJavascriptObject.
 * The JavaScript side of this stand-in:
 * - _dsbridge.call("[namespace.]method", '{"data": argument, "_dscbstub": "callback"}') calls the method
 *   with the argument (a JSON string as String, an object as org.json.JSONObject) and returns the JSON of
 *   its result. A method whose last parameter is a CompletionHandler answers later, on the main thread,
 *   with window.callback(JSON of the value) or window.callback().
 * - callHandler(name, args) evaluates window._dsf.name.apply(null, JSON array of args).
 */
public class DWebView extends WebView {

    private final Map<String, Object> objects = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String call(String method, String argument) throws Exception {
                return DWebView.this.call(method, new JSONObject(argument));
            }
        }, "_dsbridge");
    }

    public void addJavascriptObject(Object object, String namespace) {
        objects.put(namespace == null ? "" : namespace, object);
    }

    public void callHandler(String method, Object[] args) {
        evaluate("window._dsf." + method + ".apply(null," + gson.toJson(args) + ")");
    }

    private String call(String name, JSONObject argument) throws Exception {
        int dot = name.lastIndexOf('.');
        Object object = objects.get(dot < 0 ? "" : name.substring(0, dot));
        for (Method method : object.getClass().getMethods()) {
            if (!method.getName().equals(name.substring(dot + 1))
                    || !method.isAnnotationPresent(JavascriptInterface.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types[types.length - 1] == CompletionHandler.class) {
                final String callback = "window." + argument.getString("_dscbstub");
                method.invoke(object, argument.opt("data"), new CompletionHandler<Object>() {
                    @Override
                    public void complete(Object value) {
                        evaluate(callback + "(" + gson.toJson(value) + ")");
                    }

                    @Override
                    public void complete() {
                        evaluate(callback + "()");
                    }
                });
                return null;
            }
            return gson.toJson(method.invoke(object, argument.opt("data")));
        }
        throw new NoSuchMethodException(name);
    }

    private void evaluate(final String script) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }
}
