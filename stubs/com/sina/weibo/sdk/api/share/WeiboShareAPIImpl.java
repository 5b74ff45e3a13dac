// Stand-in for the Weibo share SDK's share API and the Weibo client behind it: a sent request is kept in
// SENT (for tests) and answered like the client does, by a new intent to the sending activity carrying
// the response, which the activity hands to handleWeiboResponse.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.constant.WBConstants;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareAPIImpl implements IWeiboShareAPI {
	public static final List<BaseRequest> SENT = new ArrayList<BaseRequest>();
	private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
	private static final String EXTRA_TRANSACTION = "_weibo_transaction";

	final Context context;
	final String appKey;

	WeiboShareAPIImpl(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;
	}

	@Override
	public boolean registerApp() {
		return true;
	}

	@Override
	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		BaseResponse resp = new BaseResponse();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_FAIL);
		resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
		handler.onResponse(resp);
		return true;
	}

	@Override
	public boolean sendRequest(final Activity activity, BaseRequest request) {
		if (activity == null) {
			return false;
		}
		synchronized (SENT) {
			SENT.add(request);
		}
		final Intent answer = new Intent(activity, activity.getClass());
		// The answer always carries ERR_OK, so a share here never ends in ERR_CANCEL or ERR_FAIL,
		// as one through the Weibo client can.
		answer.putExtra(EXTRA_ERR_CODE, WBConstants.ErrorCode.ERR_OK);
		answer.putExtra(EXTRA_TRANSACTION, request.transaction);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new Instrumentation().callActivityOnNewIntent(activity, answer);
			}
		});
		return true;
	}
}
