/*
 * Hosts a bridge web view and serves the page's named calls. Each name registered in onCreate maps
 * to a small wrapper that forwards the JSON data and reply callback to one handleX method here.
 * Most handlers turn the data into a JSON object, or into a PayInfo by setter names, then call the
 * RenneMexPay singleton and answer through the callback, sometimes several times via reporter. Pay
 * and scan take two steps: the callback is saved in a field and a permission request is made,
 * whose Boolean outcome returns through an action class. An activity is then started for result,
 * and onActivityResult answers the saved callback.
 */
package com.elnerio.dpos.ass;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.rennemex.jfpalpay_v2_ex_ui.details.DetailsActivity;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.request.QrPayResult;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.util.ResponseJsonConverter;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceMedia;
import com.tbruyelle.rxpermissions.RxPermissions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host app: its page (assets/index.html) in a bridge web view calls the SDK through the
 * handlers registered here, each with a JSON argument, and gets JSON of what the SDK reports.
 */
public class MainActivity extends Activity {
  /**
   * Default page, loaded once the startup permission answer arrives and used by startH5View when
   * its data has no url.
   */
  static final String PAGE = "file:///android_asset/index.html";
  /**
   * Request codes that onActivityResult uses to tell which saved callback, pay or scan, a
   * returning activity answers.
   */
  private static final int REQUEST_PAY = 1;
  private static final int REQUEST_SCAN = 2;
  /**
   * Needed for card payment; unlike START_PERMISSIONS it leaves out the camera, which only scan
   * asks for.
   */
  private static final String[] PAY_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
  private static final String[] START_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA};

  private BridgeWebView webView;
  private RxPermissions rxPermissions;
  /**
   * Callback and order of the latest pay call, kept from handlePay through the permission result
   * to onActivityResult; a new pay call replaces both.
   */
  private CallBackFunction payFunction;
  private PayInfo payInfo;
  /**
   * Callback of the latest scan call, answered by handleScanPermission on refusal or failure, or
   * by onActivityResult.
   */
  private CallBackFunction scanFunction;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new BridgeWebView(this);
    setContentView(webView);
    // A page call reaches the wrapper registered under the same name, which forwards data and
    // callback to the matching handleX method below.
    webView.registerHandler("init", InitHandler.get(this));
    webView.registerHandler("setConnectTimeout", SetConnectTimeoutHandler.get(this));
    webView.registerHandler("pay", PayHandler.get(this));
    webView.registerHandler("noCardPay", NoCardPayHandler.get(this));
    webView.registerHandler("unionQRPay", UnionQRPayHandler.get(this));
    webView.registerHandler("qrPayResult", QrPayResultHandler.get(this));
    webView.registerHandler("queryAccountMoney", QueryAccountMoneyHandler.get(this));
    webView.registerHandler("withdrawals", WithdrawalsHandler.get(this));
    webView.registerHandler("queryWithdrawalsAccount", QueryWithdrawalsAccountHandler.get(this));
    webView.registerHandler("executeTask", ExecuteTaskHandler.get(this));
    webView.registerHandler("orderAuth", OrderAuthHandler.get(this));
    webView.registerHandler("showQRcode", ShowQRcodeHandler.get(this));
    webView.registerHandler("openNfc", OpenNfcHandler.get(this));
    webView.registerHandler("disableNFC", DisableNFCHandler.get(this));
    webView.registerHandler("destroy", DestroyHandler.get(this));
    webView.registerHandler("setOpenPrompt", SetOpenPromptHandler.get(this));
    webView.registerHandler("getOpenPrompt", GetOpenPromptHandler.get(this));
    webView.registerHandler("scan", ScanHandler.get(this));
    webView.registerHandler("startH5View", StartH5ViewHandler.get(this));
    webView.registerHandler("exit", ExitHandler.get(this));
    // Created before any request is made and before permission results are forwarded to it;
    // handlers are all registered by now, because the page loads only after this request resolves.
    rxPermissions = new RxPermissions(this);
    rxPermissions.request(START_PERMISSIONS).subscribe(StartPermissionsAction.get(this));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forwarded so that RxPermissions can deliver the outcome to the subscribed actions.
    rxPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private static JSONObject json(String data) {
    // Unparseable data such as abc yields an empty object, as does a NullPointerException, so each
    // opt lookup in the handlers falls back to its default.
    try {
      return new JSONObject(data);
    } catch (JSONException | NullPointerException e) {
      return new JSONObject();
    }
  }

  /** Answers {k1: v1, k2: v2, ...}. */
  private static void answer(CallBackFunction function, Object... keyValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    // Pairs are read two at a time and insertion order is kept; a trailing key without a value is
    // dropped, e.g. ("a", 1, "b") gives {"a":1}, and a repeated key keeps its last value.
    for (int i = 0; i + 1 < keyValues.length; i += 2) {
      map.put((String) keyValues[i], keyValues[i + 1]);
    }
    function.onCallBack(new JSONObject(map).toString());
  }

  /** The PayInfo of the handler's JSON, field by field name. */
  private static PayInfo payInfo(String data) {
    JSONObject json = json(data);
    PayInfo info = new PayInfo();
    try {
      // Only public one-argument set methods count; the key drops set and lowercases the next
      // letter, so a setter setOrderNo would read key orderNo.
      for (Method method : PayInfo.class.getMethods()) {
        String name = method.getName();
        if (!name.startsWith("set") || method.getParameterTypes().length != 1) {
          continue;
        }
        String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
        // A JSON array fills a List parameter with each element as a string; a present key fills a
        // String parameter via optString, so a number 100 arrives as "100". Absent keys and other
        // parameter types leave the field as PayInfo built it.
        JSONArray list = json.optJSONArray(key);
        if (list != null && method.getParameterTypes()[0] == List.class) {
          List<String> values = new ArrayList<>();
          for (int i = 0; i < list.length(); i++) {
            values.add(list.optString(i));
          }
          method.invoke(info, values);
        } else if (json.has(key) && method.getParameterTypes()[0] == String.class) {
          method.invoke(info, json.optString(key));
        }
      }
    } catch (ReflectiveOperationException e) {
      // Reflection failures are rethrown unchecked, so the handler stops before calling the SDK
      // and sends no answer.
      throw new IllegalStateException(e);
    }
    return info;
  }

  private static HashMap<String, Object> map(JSONObject json) {
    HashMap<String, Object> map = new HashMap<>();
    // A null object, such as a missing params or headers key, gives an empty map; values keep
    // their JSON types, so a nested object stays a JSONObject.
    if (json != null) {
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, json.opt(key));
      }
    }
    return map;
  }

  /** Answers each report of the SDK. */
  private static PayCallStateListener reporter(final CallBackFunction function) {
    // The same callback may be answered once per report: success passes the SDK's JSON unchanged
    // and ignores the extra objects, states become {state, msg} and errors {code, msg}.
    return new PayCallStateListener() {
      @Override
      public void onSuccessCall(String messageJson, Object... objects) {
        function.onCallBack(messageJson);
      }

      @Override
      public void onStateCall(String stateId, String message) {
        answer(function, "state", stateId, "msg", message);
      }

      @Override
      public void onErrorStateCall(ResultCodes resultCodes) {
        answer(function, "code", resultCodes.getCode(), "msg", resultCodes.getValue());
      }
    };
  }

  void handleInit(String data, CallBackFunction function) {
    // Without a test key the SDK starts in test mode; the answer reports the SDK version constant.
    RenneMexPay.getInstance().init(this, json(data).optBoolean("test", true));
    answer(function, "version", RenneMexPay.SDK_VERSION);
  }

  void handleSetConnectTimeout(String data, CallBackFunction function) {
    JSONObject json = json(data);
    // Each missing or non-numeric value falls back to 30, and the answer echoes the values
    // applied, e.g. {"read":10} gives connect 30, read 10, write 30.
    int connect = json.optInt("connect", 30);
    int read = json.optInt("read", 30);
    int write = json.optInt("write", 30);
    RenneMexPay.getInstance().setConnectTimeout(connect, read, write);
    answer(function, "connect", connect, "read", read, "write", write);
  }

  void handlePay(String data, CallBackFunction function) {
    // Both are kept in fields because the reply comes later: the permission result starts
    // DetailsActivity with payInfo, and onActivityResult answers payFunction.
    payFunction = function;
    payInfo = payInfo(data);
    rxPermissions.request(PAY_PERMISSIONS).subscribe(PayPermissionsAction.get(this));
  }

  void handleNoCardPay(String data, CallBackFunction function) {
    RenneMexPay.getInstance().noCardPay(this, payInfo(data), reporter(function));
  }

  void handleUnionQRPay(String data, CallBackFunction function) {
    RenneMexPay.getInstance().unionQRPay(this, payInfo(data), reporter(function));
  }

  void handleQrPayResult(String data, final CallBackFunction function) {
    // Success and failure are converted the same way, so the page tells them apart only by the
    // JSON content.
    RenneMexPay.getInstance().qrPayResult(payInfo(data), new QrPayResult() {
      @Override
      protected void onSuccess(ResponseBuilder response) {
        function.onCallBack(ResponseJsonConverter.toJson(response).toString());
      }

      @Override
      protected void onFailure(ResponseBuilder response) {
        function.onCallBack(ResponseJsonConverter.toJson(response).toString());
      }
    });
  }

  void handleQueryAccountMoney(String data, CallBackFunction function) {
    RenneMexPay.getInstance().queryAccountMoney(this, payInfo(data), reporter(function));
  }

  void handleWithdrawals(String data, CallBackFunction function) {
    RenneMexPay.getInstance().withdrawalsTask(this, payInfo(data), reporter(function));
  }

  void handleQueryWithdrawalsAccount(String data, CallBackFunction function) {
    RenneMexPay.getInstance().queryWithdrawalsAccountTask(this, payInfo(data), reporter(function));
  }

  void handleExecuteTask(String data, CallBackFunction function) {
    JSONObject json = json(data);
    // Missing params or headers objects are passed as empty maps rather than null.
    RenneMexPay.getInstance().executeTask(this, json.optString("action"), map(json.optJSONObject("params")),
        map(json.optJSONObject("headers")), reporter(function));
  }

  void handleOrderAuth(String data, CallBackFunction function) {
    RenneMexPay.getInstance().orderAuth(this, payInfo(data), reporter(function));
  }

  void handleShowQRcode(String data, CallBackFunction function) {
    JSONObject json = json(data);
    RenneMexPay.getInstance().showQRcode(json.optString("content"), json.optString("title"), reporter(function));
  }

  void handleOpenNfc(String data, CallBackFunction function) {
    // The code is whatever the SDK's openNfc returns, passed on without interpretation.
    answer(function, "code", RenneMexPay.getInstance().openNfc(this));
  }

  void handleDisableNFC(String data, CallBackFunction function) {
    RenneMexPay.getInstance().disableNFC(this);
    answer(function, "disabled", true);
  }

  void handleDestroy(String data, CallBackFunction function) {
    RenneMexPay.getInstance().destroy();
    answer(function, "destroyed", true);
  }

  void handleSetOpenPrompt(String data, CallBackFunction function) {
    JSONObject json = json(data);
    // The key defaults to voice; the answer reads the static VoiceMedia.openPrompt field after the
    // set, not the value stored under the key.
    VoiceMedia.getInstance(this).setOpenPrompt(json.optString("key", "voice"), json.optBoolean("open"));
    answer(function, "openPrompt", VoiceMedia.openPrompt);
  }

  void handleGetOpenPrompt(String data, CallBackFunction function) {
    // Reads the flag stored under the key, voice by default.
    answer(function, "openPrompt", VoiceMedia.getInstance(this).getOpenPrompt(json(data).optString("key", "voice")));
  }

  void handleScan(String data, CallBackFunction function) {
    // Kept for handleScanPermission and onActivityResult; a second scan call before the first
    // returns replaces it.
    scanFunction = function;
    rxPermissions.request(Manifest.permission.CAMERA).subscribe(ScanPermissionAction.get(this));
  }

  void handleStartH5View(String data, CallBackFunction function) {
    // Without a url the bundled page is reloaded; the answer names the url that was loaded.
    String url = json(data).optString("url", PAGE);
    webView.loadUrl(url);
    answer(function, "url", url);
  }

  void handleExit(String data, CallBackFunction function) {
    // The answer is sent at once, before the user picks; cancel only dismisses, while the exit
    // button finishes the activity.
    new AlertDialog.Builder(this).setMessage("确定退出吗？")
        .setNegativeButton("取消", ExitDialogCancelListener.get())
        .setPositiveButton("退出", ExitConfirmListener.get(this)).show();
    answer(function, "dialog", "exit");
  }

  /** 启动时的权限结果: the page shows either way; a refusal explains what is missing. */
  void handleStartPermissions(Boolean granted) {
    // Loaded here rather than in onCreate so the page starts only after the startup permission
    // request resolves, whatever its outcome.
    webView.loadUrl(PAGE);
    if (!granted) {
      // The positive button opens this app's system settings page, where the missing permissions
      // can be granted.
      new AlertDialog.Builder(this).setMessage("未获得蓝牙、定位或相机权限，刷卡和扫码将无法使用。")
          .setNegativeButton("取消", PermissionDialogCancelListener.get())
          .setPositiveButton("去设置", OpenSettingsListener.get(this)).show();
    }
  }

  void handlePayPermissions(Boolean granted) {
    // granted comes from RxPermissions' request and is true only when every pay permission was
    // granted.
    if (granted) {
      Intent intent = new Intent(this, DetailsActivity.class);
      // The order travels to DetailsActivity as an extra; its outcome comes back through
      // onActivityResult with REQUEST_PAY.
      intent.putExtra("com.rennemex.jfpalpay.payInfo", payInfo);
      startActivityForResult(intent, REQUEST_PAY);
    } else {
      answer(payFunction, "code", "PERMISSION", "msg", "未获得蓝牙或定位权限");
    }
  }

  void handleScanPermission(Boolean granted) {
    if (!granted) {
      answer(scanFunction, "code", "PERMISSION", "msg", "未获得相机权限");
      return;
    }
    try {
      // Scanning is left to any installed app handling this action; without one, the
      // ActivityNotFoundException becomes a NO_SCANNER answer.
      startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
    } catch (ActivityNotFoundException e) {
      answer(scanFunction, "code", "NO_SCANNER", "msg", "未安装扫码应用");
    }
  }

  static void handlePermissionDialogCancel(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  void handleOpenSettings(DialogInterface dialog, int which) {
    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", getPackageName(), null)));
  }

  static void handleExitDialogCancel(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  void handleExitConfirm(DialogInterface dialog, int which) {
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A result without data is replaced by an empty Intent, so each getStringExtra below returns
    // null instead of failing.
    Intent result = data == null ? new Intent() : data;
    // A result is answered only when its request code matches and that callback was saved;
    // anything else is ignored, and resultCode is passed through unchanged.
    if (requestCode == REQUEST_PAY && payFunction != null) {
      answer(payFunction, "resultCode", resultCode, "code", result.getStringExtra(RenneMexPay.PAY_CODE),
          "msg", result.getStringExtra(RenneMexPay.PAY_MSG), "payInfo", result.getStringExtra(RenneMexPay.PAY_PAY_INFO));
    } else if (requestCode == REQUEST_SCAN && scanFunction != null) {
      answer(scanFunction, "resultCode", resultCode, "SCAN_RESULT", result.getStringExtra("SCAN_RESULT"));
    }
  }
}
