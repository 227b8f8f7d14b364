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
  static final String PAGE = "file:///android_asset/index.html";
  private static final int REQUEST_PAY = 1;
  private static final int REQUEST_SCAN = 2;
  private static final String[] PAY_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
  private static final String[] START_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA};

  private BridgeWebView webView;
  private RxPermissions rxPermissions;
  private CallBackFunction payFunction;
  private PayInfo payInfo;
  private CallBackFunction scanFunction;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new BridgeWebView(this);
    setContentView(webView);
    webView.registerHandler("init", InitViewsHandler9.lambdaFactory$(this));
    webView.registerHandler("setConnectTimeout", InitViewsHandler10.lambdaFactory$(this));
    webView.registerHandler("pay", InitViewsHandler11.lambdaFactory$(this));
    webView.registerHandler("noCardPay", InitViewsHandler12.lambdaFactory$(this));
    webView.registerHandler("unionQRPay", InitViewsHandler13.lambdaFactory$(this));
    webView.registerHandler("qrPayResult", InitViewsHandler14.lambdaFactory$(this));
    webView.registerHandler("queryAccountMoney", InitViewsHandler15.lambdaFactory$(this));
    webView.registerHandler("withdrawals", InitViewsHandler16.lambdaFactory$(this));
    webView.registerHandler("queryWithdrawalsAccount", InitViewsHandler17.lambdaFactory$(this));
    webView.registerHandler("executeTask", InitViewsHandler18.lambdaFactory$(this));
    webView.registerHandler("orderAuth", InitViewsHandler19.lambdaFactory$(this));
    webView.registerHandler("showQRcode", InitViewsHandler20.lambdaFactory$(this));
    webView.registerHandler("openNfc", InitViewsHandler21.lambdaFactory$(this));
    webView.registerHandler("disableNFC", InitViewsHandler22.lambdaFactory$(this));
    webView.registerHandler("destroy", InitViewsHandler23.lambdaFactory$(this));
    webView.registerHandler("setOpenPrompt", InitViewsHandler24.lambdaFactory$(this));
    webView.registerHandler("getOpenPrompt", InitViewsHandler25.lambdaFactory$(this));
    webView.registerHandler("scan", InitViewsHandler26.lambdaFactory$(this));
    webView.registerHandler("startH5View", InitViewsHandler27.lambdaFactory$(this));
    webView.registerHandler("exit", InitViewsHandler28.lambdaFactory$(this));
    rxPermissions = new RxPermissions(this);
    rxPermissions.request(START_PERMISSIONS).subscribe(StartH5ViewAction.lambdaFactory$(this));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    rxPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private static JSONObject json(String data) {
    try {
      return new JSONObject(data);
    } catch (JSONException | NullPointerException e) {
      return new JSONObject();
    }
  }

  /** Answers {k1: v1, k2: v2, ...}. */
  private static void answer(CallBackFunction function, Object... keyValues) {
    Map<String, Object> map = new LinkedHashMap<>();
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
      for (Method method : PayInfo.class.getMethods()) {
        String name = method.getName();
        if (!name.startsWith("set") || method.getParameterTypes().length != 1) {
          continue;
        }
        String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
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
      throw new IllegalStateException(e);
    }
    return info;
  }

  private static HashMap<String, Object> map(JSONObject json) {
    HashMap<String, Object> map = new HashMap<>();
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

  void handleInitViews9(String data, CallBackFunction function) {
    RenneMexPay.getInstance().init(this, json(data).optBoolean("test", true));
    answer(function, "version", RenneMexPay.SDK_VERSION);
  }

  void handleInitViews10(String data, CallBackFunction function) {
    JSONObject json = json(data);
    int connect = json.optInt("connect", 30);
    int read = json.optInt("read", 30);
    int write = json.optInt("write", 30);
    RenneMexPay.getInstance().setConnectTimeout(connect, read, write);
    answer(function, "connect", connect, "read", read, "write", write);
  }

  void handleInitViews11(String data, CallBackFunction function) {
    payFunction = function;
    payInfo = payInfo(data);
    rxPermissions.request(PAY_PERMISSIONS).subscribe(RxPermissionsAction.lambdaFactory$(this));
  }

  void handleInitViews12(String data, CallBackFunction function) {
    RenneMexPay.getInstance().noCardPay(this, payInfo(data), reporter(function));
  }

  void handleInitViews13(String data, CallBackFunction function) {
    RenneMexPay.getInstance().unionQRPay(this, payInfo(data), reporter(function));
  }

  void handleInitViews14(String data, final CallBackFunction function) {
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

  void handleInitViews15(String data, CallBackFunction function) {
    RenneMexPay.getInstance().queryAccountMoney(this, payInfo(data), reporter(function));
  }

  void handleInitViews16(String data, CallBackFunction function) {
    RenneMexPay.getInstance().withdrawalsTask(this, payInfo(data), reporter(function));
  }

  void handleInitViews17(String data, CallBackFunction function) {
    RenneMexPay.getInstance().queryWithdrawalsAccountTask(this, payInfo(data), reporter(function));
  }

  void handleInitViews18(String data, CallBackFunction function) {
    JSONObject json = json(data);
    RenneMexPay.getInstance().executeTask(this, json.optString("action"), map(json.optJSONObject("params")),
        map(json.optJSONObject("headers")), reporter(function));
  }

  void handleInitViews19(String data, CallBackFunction function) {
    RenneMexPay.getInstance().orderAuth(this, payInfo(data), reporter(function));
  }

  void handleInitViews20(String data, CallBackFunction function) {
    JSONObject json = json(data);
    RenneMexPay.getInstance().showQRcode(json.optString("content"), json.optString("title"), reporter(function));
  }

  void handleInitViews21(String data, CallBackFunction function) {
    answer(function, "code", RenneMexPay.getInstance().openNfc(this));
  }

  void handleInitViews22(String data, CallBackFunction function) {
    RenneMexPay.getInstance().disableNFC(this);
    answer(function, "disabled", true);
  }

  void handleInitViews23(String data, CallBackFunction function) {
    RenneMexPay.getInstance().destroy();
    answer(function, "destroyed", true);
  }

  void handleInitViews24(String data, CallBackFunction function) {
    JSONObject json = json(data);
    VoiceMedia.getInstance(this).setOpenPrompt(json.optString("key", "voice"), json.optBoolean("open"));
    answer(function, "openPrompt", VoiceMedia.openPrompt);
  }

  void handleInitViews25(String data, CallBackFunction function) {
    answer(function, "openPrompt", VoiceMedia.getInstance(this).getOpenPrompt(json(data).optString("key", "voice")));
  }

  void handleInitViews26(String data, CallBackFunction function) {
    scanFunction = function;
    rxPermissions.request(Manifest.permission.CAMERA).subscribe(ScanAction.lambdaFactory$(this));
  }

  void handleInitViews27(String data, CallBackFunction function) {
    String url = json(data).optString("url", PAGE);
    webView.loadUrl(url);
    answer(function, "url", url);
  }

  void handleInitViews28(String data, CallBackFunction function) {
    new AlertDialog.Builder(this).setMessage("确定退出吗？")
        .setNegativeButton("取消", DialogClickListener32.lambdaFactory$())
        .setPositiveButton("退出", DialogClickListener33.lambdaFactory$(this)).show();
    answer(function, "dialog", "exit");
  }

  /** 启动时的权限结果: the page shows either way; a refusal explains what is missing. */
  void handleStartH5View(Boolean granted) {
    webView.loadUrl(PAGE);
    if (!granted) {
      new AlertDialog.Builder(this).setMessage("未获得蓝牙、定位或相机权限，刷卡和扫码将无法使用。")
          .setNegativeButton("取消", DialogClickListener29.lambdaFactory$())
          .setPositiveButton("去设置", DialogClickListener30.lambdaFactory$(this)).show();
    }
  }

  void handleRxPermissions(Boolean granted) {
    if (granted) {
      Intent intent = new Intent(this, DetailsActivity.class);
      intent.putExtra("com.rennemex.jfpalpay.payInfo", payInfo);
      startActivityForResult(intent, REQUEST_PAY);
    } else {
      answer(payFunction, "code", "PERMISSION", "msg", "未获得蓝牙或定位权限");
    }
  }

  void handleScanAction(Boolean granted) {
    if (!granted) {
      answer(scanFunction, "code", "PERMISSION", "msg", "未获得相机权限");
      return;
    }
    try {
      startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
    } catch (ActivityNotFoundException e) {
      answer(scanFunction, "code", "NO_SCANNER", "msg", "未安装扫码应用");
    }
  }

  static void handleDialogClick29(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  void handleDialogClick30(DialogInterface dialog, int which) {
    startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", getPackageName(), null)));
  }

  static void handleDialogClick32(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  void handleDialogClick33(DialogInterface dialog, int which) {
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Intent result = data == null ? new Intent() : data;
    if (requestCode == REQUEST_PAY && payFunction != null) {
      answer(payFunction, "resultCode", resultCode, "code", result.getStringExtra(RenneMexPay.PAY_CODE),
          "msg", result.getStringExtra(RenneMexPay.PAY_MSG), "payInfo", result.getStringExtra(RenneMexPay.PAY_PAY_INFO));
    } else if (requestCode == REQUEST_SCAN && scanFunction != null) {
      answer(scanFunction, "resultCode", resultCode, "SCAN_RESULT", result.getStringExtra("SCAN_RESULT"));
    }
  }
}
