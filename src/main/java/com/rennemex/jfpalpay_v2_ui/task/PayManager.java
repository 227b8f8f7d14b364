/*
 * Central entry point of the payment SDK. init loads reader resources and builds the NFC task.
 * trade or orderAuth create an order and register a receiver for the final pay-result broadcast.
 * connect, onNewIntent and showQRcode then hand the shared order info to the swiper or NFC task.
 * The remaining methods send one network request each and pass the success or failure response to
 * the listener's workCall. sdkInfo, payType and callStateListener are set by trade or orderAuth
 * and read later, so those must run first; init must run before trade, connect and showQRcode,
 * which use the application context it stores.
 */
package com.rennemex.jfpalpay_v2_ui.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.loadrestask.LoadSDKResTask;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ConnectTimeoutConfig;
import com.rennemex.jfpalpay_v2_ui.request.NetworkFacade;
import com.rennemex.jfpalpay_v2_ui.request.QrPayResult;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class PayManager {

	/**
	 * 标签
	 */
	private final String tag = this.getClass().getSimpleName();
	/**
	 * Application context stored by init; it stays null until init runs.
	 */
	private Context _context;
	/**
	 * SDK交互的监听
	 */
	private PayCallStateListener callStateListener = null;

	private LoadSDKResTask loadSDKResTask;
	/**
	 * 刷卡任务
	 */
	private SwiperCardTask swipeCardTask;
	/**
	 * NFC任务
	 */
	private NfcCardTask nfcCardTask;

	public PayManager() {
		if (loadSDKResTask == null) {
			loadSDKResTask = new LoadSDKResTask();
		}
	}

	/**
	 * 广播,交易启动后动态注册该广播
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		// Wraps the broadcast's code and message in a response tagged with the current payType and
		// passes it to workCall. It unregisters on the first matching broadcast, even with no
		// listener, so each registration delivers at most one result.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennemex.jfpalpay.pay.result".equals(action)) {
				if (callStateListener != null) {
					ResponseBuilder response = new ResponseBuilder(intent.getStringExtra(RenneMexPay.PAY_CODE),
							intent.getStringExtra(RenneMexPay.PAY_MSG));
					response.setPayType(payType);
					callStateListener.workCall(response);
				}
				context.unregisterReceiver(this);
			}
		}
	};

	/**
	 * SDK交互传入的业务数据,防止需要使用第一次交互时的数据
	 */
	private SDKPayInfo2 sdkInfo;

	/**
	 * Stays empty until the resource load succeeds; SwiperCardTask is built with whatever list
	 * this field holds at the first connect or showQRcode.
	 */
	private List<DLBean> modeLists = new ArrayList<>();

	public void init(Context context,boolean testEnvironment) {
		// Selects the test or production environment before any resources load.
		new RennemexEnvironment().init(testEnvironment);
		if (loadSDKResTask != null) {
			_context = context.getApplicationContext();
			loadSDKResTask.loadResFile(_context, new LoadResCallback() {
				@Override
				public void onHasComplete(boolean isSuccess, String msg) {
					// On failure modeLists stays empty and no NFC task is made, so onNewIntent
					// does nothing and openNfc returns -1.
					if (isSuccess) {
						modeLists = loadSDKResTask.getDevices();
						if (nfcCardTask == null) {
							nfcCardTask = new NfcCardTask(_context, loadSDKResTask.getNfcDevice());
						}
					}
				}
			});
		}
	}

	/**
	 * 链接刷卡
	 *
	 * @param activity
	 *            MainActivity
	 * @param payInfo
	 *            商户信息(必填)
	 * @param listener
	 *            页面状态回调
	 */
	public void connect(Context activity, PayInfo payInfo, final PayCallStateListener listener) {
		// The swipe task is created once and reused; destroy only stops and clears it.
		if (swipeCardTask == null) {
			swipeCardTask = new SwiperCardTask(_context, modeLists);
		}
		// With a null payInfo or listener nothing starts, though the swipe task is still created;
		// sdkInfo is null here unless trade or orderAuth ran.
		if (payInfo != null && listener != null) {
			swipeCardTask.startSwipe(activity, sdkInfo, payInfo, listener);
		}
	}

	/**
	 * 断开刷卡
	 */
	public void destroy() {
		if (swipeCardTask != null) {
			swipeCardTask.stopSwipe();
			swipeCardTask.clearTask();
		}
		// With sdkInfo gone, onNewIntent returns early and pending order callbacks are dropped
		// until a new order is made.
		sdkInfo = null;
	}

	/**
	 * 关闭NFC
	 */
	public void disableNFC(Context activity){
		if (null != nfcCardTask) {
			nfcCardTask.disableNfc(activity);
		}
	}

	private String payType = "";

	/**
	 * 统一启动入口界面
	 *
	 * @param payInfo
	 *            商户信息(必填)
	 * @param listener
	 */
	public void trade(PayInfo payInfo, final PayCallStateListener listener) {
		// Unlike orderAuth, this requires a non-null listener and registers with the context
		// stored by init.
		this.callStateListener = listener;
		payType = payInfo.getPayType();
		listener.onStateCall(PayCallStateListener.ID_ORDER_AUTH, "");
		sdkInfo = new SDKPayInfo2();
		sdkInfo.setPayInfo(payInfo);
		sdkInfo.setPayMethod("2");
		sdkInfo.setTransNo(getTransLogNo());
		sdkInfo.setAmount(payInfo.getAmount());

		// The receiver stays registered until a pay-result broadcast arrives, even if order
		// creation fails.
		registerResultReceiver(_context);
		NetworkFacade.getInstance().createOrder(sdkInfo, tag, new QrPayResult() {
			@Override
			protected void onSuccess(ResponseBuilder reqBuilder) {
				// destroy may clear sdkInfo while the request is in flight; the success is then
				// dropped with no callback.
				if (sdkInfo != null) {
					// Only trade enables NFC reading; onNewIntent checks and clears this flag, so
					// one order reads at most one card.
					sdkInfo.setAllowReadNfc(true);
					new ResponseParser().fillKeyboardInfo(reqBuilder, sdkInfo);
					listener.onStateCall(PayCallStateListener.ID_ORDER_AUTH_SUCCESS, sdkInfo.getOrderValidityPeriod());
				}
			}

			@Override
			protected void onFailure(ResponseBuilder resBuilder) {
				listener.workCall(resBuilder);
			}
		});
	}

	/**
	 * 订单授权,listener为空时不处理
	 */
	public void orderAuth(Context context, PayInfo payInfo, final PayCallStateListener listener) {
		// callStateListener and payType are overwritten even when listener is null, though no
		// order is then created.
		this.callStateListener = listener;
		payType = payInfo.getPayType();
		if (listener != null) {
			listener.onStateCall(PayCallStateListener.ID_ORDER_AUTH, "");
			sdkInfo = new SDKPayInfo2();
			sdkInfo.setPayInfo(payInfo);
			sdkInfo.setTransNo(getTransLogNo());
			sdkInfo.setAmount(payInfo.getAmount());

			registerResultReceiver(context.getApplicationContext());
			NetworkFacade.getInstance().createOrder(sdkInfo, tag, new QrPayResult() {
				@Override
				protected void onSuccess(ResponseBuilder reqBuilder) {
					if (sdkInfo != null) {
						new ResponseParser().fillKeyboardInfo(reqBuilder, sdkInfo);
						listener.onStateCall(PayCallStateListener.ID_ORDER_AUTH_SUCCESS, sdkInfo.getOrderValidityPeriod());
					}
				}

				@Override
				protected void onFailure(ResponseBuilder resBuilder) {
					listener.workCall(resBuilder);
				}
			});
		}
	}

	/**
	 * The pay result comes only from this app: not exported from Android 13, and before it only from
	 * holders of the app's own signature permission.
	 */
	private void registerResultReceiver(Context context) {
		IntentFilter filter = new IntentFilter("com.rennemex.jfpalpay.pay.result");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter,
					context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	private Random random = new Random();
	/**
	 * 获取交易流水号(6位数字)
	 */
	private final String getTransLogNo() {
		// Builds six random digits one at a time, so leading zeros survive: digits 0,4,7,1,9,3
		// give "047193". Nothing keeps the numbers unique across calls.
		String transNo = "";
		while (transNo.length() < 6) {
			transNo += random.nextInt(10);
		}
		return transNo;
	}

	/**
	 * 显示二维码 所需参数：链接 标题 超时间
	 */
	public void showQRcode(String data, String labelInfo,
			PayCallStateListener listener) {
		if (swipeCardTask == null) {
			swipeCardTask = new SwiperCardTask(_context, modeLists);
		}
		// 600 is the display timeout in seconds; a false return is reported as SDK17.
		if (swipeCardTask.showQrCode(data, labelInfo, 600)) {
			listener.onStateCall(PayCallStateListener.ID_NOCARD_SHOW, "");
		} else
			listener.onErrorStateCall(ResultCodes.SDK17);
	}

	/**
	 * NFC回调接口
	 *
	 * @see Activity#onNewIntent(Intent)
	 */
	public void onNewIntent(Context context, Intent intent) {
		// NFC intents are ignored until trade or orderAuth has created sdkInfo.
		if (context == null || sdkInfo == null)
			return;
		if (sdkInfo.isAllowReadNfc() && nfcCardTask != null) {
			// The flag is cleared before reading, so a second tag intent arriving during the read
			// is ignored.
			sdkInfo.setAllowReadNfc(false);
			if (callStateListener != null) {
				callStateListener.onStateCall(PayCallStateListener.ID_NFC_READ_CARD, "");
			}
			nfcCardTask.readCard(context, intent, sdkInfo, callStateListener);
		}
	}

	/**
	 * 启动NFC,交易环节结束后再次启用
	 */
	public int openNfc(Context context) {
		if (nfcCardTask != null) {
			return nfcCardTask.openNfc(context);
		}
		return -1;
	}

	/**
	 * 无卡支付入口
	 */
	public void noCardPay(Context context, PayInfo payinfo, final PayCallStateListener listener) {
		// Builds separate order info that is never stored, so connect and onNewIntent are
		// unaffected and no result receiver is registered.
		listener.onStateCall(PayCallStateListener.ID_ORDER_AUTH, "");
		SDKPayInfo2 info = new SDKPayInfo2();
		info.setPayInfo(payinfo);
		info.setTransNo(getTransLogNo());
		noCardPayTask(info, listener);
	}

	/**
	 * 无卡支付请求
	 */
	public final void noCardPayTask(SDKPayInfo2 info, final PayCallStateListener listener) {
		// Both outcomes go to workCall; the caller tells them apart from the response itself.
		NetworkFacade.getInstance().noCardPay(info, tag, info.getPayInfo().getBizCode(), new QrPayResult() {
			@Override
			protected void onSuccess(ResponseBuilder reqBuilder) {
				listener.workCall(reqBuilder);
			}

			@Override
			protected void onFailure(ResponseBuilder resBuilder) {
				listener.workCall(resBuilder);
			}
		});
	}

	/**
	 * 订单查询支付结果
	 * @param info 基础信息
	 * @param callBack 返回结果
	 */

	public void qrPayResult(PayInfo info, final QrPayResult callBack) {
		HashMap<String, Object> map = new HashMap<>();
		// Only these five fields are sent; the biz code is fixed, and the caller's callback gets
		// the result directly.
		map.put("sysOrderId", info.getSysOrderId());
		map.put("orgCode", info.getOrgCode());
		map.put("merchantCode", info.getMerchantCode());
		map.put("mobileNo", info.getMobileNo());
		map.put("bizCode", "WKQ_001");

		NetworkFacade.getInstance().request("rc-server/openpay/query", map, callBack);
	}
	/**
	 * 支付过程入口处理唉
	 * @param action 执行的具体业务
	 * @param map 参数
	 * @param headmap 头参数
	 * @param listener 接口
	 */
	public void executeTask(Context context, String action, HashMap<String, Object> map, HashMap<String, Object> headmap,
			final PayCallStateListener listener) {
		// With a null map or header map no request is made and the listener is never called.
		if (map != null && headmap != null) {
			NetworkFacade.getInstance().executeTask(action, map, headmap, new QrPayResult() {
				@Override
				protected void onSuccess(ResponseBuilder reqBuilder) {
					listener.workCall(reqBuilder);
				}

				@Override
				protected void onFailure(ResponseBuilder resBuilder) {
					listener.workCall(resBuilder);
				}
			});
		}
	}


	/**
	 * 查询账户余额
	 */
	public void queryAccountMoney(Context context,PayInfo payInfo,final PayCallStateListener listener) {
		final SDKPayInfo2 info = new SDKPayInfo2();
		info.setPayInfo(payInfo);
		NetworkFacade.getInstance().queryAccountMoney(info, tag, new QrPayResult() {
			@Override
			protected void onSuccess(ResponseBuilder reqBuilder) {
				listener.workCall(reqBuilder);
			}

			@Override
			protected void onFailure(ResponseBuilder resBuilder) {
				listener.workCall(resBuilder);
			}
		});
	}

	/**
	 * 提现
	 */
	public void withdrawalsTask(Context context,PayInfo payInfo,final PayCallStateListener listener) {
		final SDKPayInfo2 info = new SDKPayInfo2();
		info.setPayInfo(payInfo);
		NetworkFacade.getInstance().withdrawals(info, tag, new QrPayResult() {
			@Override
			protected void onSuccess(ResponseBuilder reqBuilder) {
				listener.workCall(reqBuilder);
			}

			@Override
			protected void onFailure(ResponseBuilder resBuilder) {
				listener.workCall(resBuilder);
			}
		});
	}

	/**
	 * 获取提现的银行卡信息
	 */
	public void queryWithdrawalsAccountTask(Context context,PayInfo payInfo,final PayCallStateListener listener) {
		final SDKPayInfo2 info = new SDKPayInfo2();
		info.setPayInfo(payInfo);
		NetworkFacade.getInstance().queryWithdrawalsAccount(info, tag, new QrPayResult() {
			@Override
			protected void onSuccess(ResponseBuilder reqBuilder) {
				listener.workCall(reqBuilder);
			}

			@Override
			protected void onFailure(ResponseBuilder resBuilder) {
				listener.workCall(resBuilder);
			}
		});
	}

	/**
	 * 扫码支付，银联支付
	 *
	 */
	public void unionQRPay(Context context,final PayInfo payInfo, final PayCallStateListener listener) {
		// This local sdkInfo hides the field, so the union flow leaves the shared order state
		// untouched.
		final SDKPayInfo2 sdkInfo = new SDKPayInfo2();
		sdkInfo.setPayInfo(payInfo);
		sdkInfo.setTransNo(getTransLogNo());

		NetworkFacade.getInstance().prepareUnionQRPay(sdkInfo, tag, new QrPayResult() {
			@Override
			protected void onSuccess(ResponseBuilder reqBuilder) {
				unionQRPay(sdkInfo, reqBuilder, listener);
			}

			@Override
			protected void onFailure(ResponseBuilder resBuilder) {
				listener.workCall(resBuilder);
			}
		});
	}

	/**
	 * 银联支付第二步,以第一步的返回结果填充支付信息后再次请求
	 *
	 * @param info
	 * @param listener
	 */
	private void unionQRPay(SDKPayInfo2 info, ResponseBuilder request, final PayCallStateListener listener) {
		// Second step: fields from the first response are copied into info before paying, so this
		// runs only after prepareUnionQRPay succeeds.
		new ResponseParser().fillPayInfo(request, info);
		NetworkFacade.getInstance().unionQRPay(info, tag, new QrPayResult() {

			@Override
			protected void onSuccess(ResponseBuilder reqBuilder) {
				listener.workCall(reqBuilder);
			}

			@Override
			protected void onFailure(ResponseBuilder resBuilder) {
				listener.workCall(resBuilder);
			}
		});

	}

	/**
	 * 设置网络超时时间
	 */
	public void setConnectTimeout(int connectTimeout, int readTimeout, int writeTimeout) {
		new ConnectTimeoutConfig().setConnectTimeout(connectTimeout, readTimeout, writeTimeout);
	}

}
