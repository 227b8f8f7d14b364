/*
 * Builds MainActivity under Robolectric and finds its BridgeWebView as the first child of the
 * content view. It then acts as the page script: send invokes the bridge's JsBridgeNative
 * interface with a numbered callback id. answer polls the last evaluated JavaScript for the reply
 * to that id, and then unwraps the reply's JSON string argument into an object. A call is
 * therefore a send followed by an answer, and the expected text decides which reply ends the wait.
 */
package com.elnerio.dpos.ass;

import static com.rennemex.jfpalpay_v2_ui.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;

import com.github.lzyzsd.jsbridge.BridgeWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Does the page's part: calls MainActivity's bridge handlers as the page's script does. */
final class Page {
	static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA};
	final ActivityController<MainActivity> controller;
	final BridgeWebView webView;
	private int calls;

	Page(boolean granted) {
		if (granted) {
			// Granting before setup lets the activity skip its permission request; Page(false)
			// leaves that request open for the test to answer.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		webView = (BridgeWebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Calls the handler as the page's script does; the call's id. */
	String send(String handler, String data) {
		// Ids count up per Page from cb_1, so that replies to different calls can be told apart.
		String id = "cb_" + (++calls);
		((BridgeWebView.Native) shadowOf(webView).getJavascriptInterface("JsBridgeNative")).send(handler, data, id);
		return id;
	}

	JSONObject call(String handler, String data, String expected) throws Exception {
		return answer(send(handler, data), expected);
	}

	/** The answer to call id, once one holds the expected text. */
	JSONObject answer(String id, String expected) throws Exception {
		String prefix = "WebViewJavascriptBridge._reply(\"" + id + "\",";
		await(() -> {
			String js = shadowOf(webView).getLastEvaluatedJavascript();
			// Only the latest evaluated script is checked, so callers pass expected text that only
			// the answer they are waiting for contains.
			return js != null && js.startsWith(prefix) && js.contains(expected);
		});
		String js = shadowOf(webView).getLastEvaluatedJavascript();
		// The reply's argument is a JSON string literal. Wrapping it in brackets lets JSONArray
		// unescape it, and the string is then parsed as an object. For
		// _reply("cb_1","{\"code\":1}") the slice is the quoted "{\"code\":1}" without the closing
		// parenthesis.
		return new JSONObject(new JSONArray("[" + js.substring(prefix.length(), js.length() - 1) + "]").getString(0));
	}
}
