/*
 * Offers five share targets in a grid and sends the url, title and description passed in the
 * intent to the chosen one. Labels and icons are parallel arrays, and their index is the grid
 * position that the click switch dispatches on: WeChat chat, WeChat Moments, QQ, Qzone, or the
 * system chooser. After a handled tap the activity finishes. QQ and Qzone results come back as
 * toasts through the two listeners.
 */
package com.mirotix.app.siegetreasure.fragmentforum;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import app.gallery.BitmapEncoder;
import app.gallery.ConfigLoader;
import app.gallery.ToastUtils;
import app.gallery.common.support.util.UiHandler;

import com.mirotix.app.siegetreasure.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareActivity extends Activity {

	private GridView gridView;
	/**
	 * The order must match shareIcons and the click switch cases, since the same index links
	 * label, icon and action.
	 */
	private String[] shareLabels = new String[] { "微信好友", "微信朋友圈", "QQ好友", "QQ空间", "更多" };
	private int[] shareIcons = new int[] { R.drawable.share_wx, R.drawable.share_pyq, R.drawable.share_qq,
			R.drawable.share_qzone, R.drawable.share_more };
	/**
	 * Holds one map per target; its ItemImage and ItemText keys must match the SimpleAdapter from
	 * array.
	 */
	private ArrayList<HashMap<String, Object>> shareItems;
	private Tencent tencent;
	private IWXAPI wxApi;
	private String shareDescription;
	private String shareTitle;
	private String shareUrl;

	/**
	 * Runs the QQ share through UiHandler and skips it when tencent is null; results arrive in
	 * qqListener.
	 */
	private void shareToQQ(final Bundle bundle) {
		UiHandler.get().post(new Runnable() {
			@Override
			public void run() {
				if (tencent != null) {
					tencent.shareToQQ(ShareActivity.this, bundle, qqListener);
				}
			}
		});

	}

	/**
	 * Same as shareToQQ but for Qzone, reporting to qzoneListener.
	 */
	private void shareToQzone(final Bundle bundle) {
		UiHandler.get().post(new Runnable() {
			@Override
			public void run() {
				if (tencent != null) {
					tencent.shareToQzone(ShareActivity.this, bundle, qzoneListener);
				}
			}
		});
	}

	/**
	 * Resets the configuration to defaults on every call; the thumbnail decoding in the click
	 * handler also goes through it.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		// The WeChat client is registered with its app id here, before any sendReq can run.
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", ShareActivity.this);
		wxApi = WXAPIFactory.createWXAPI(ShareActivity.this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		gridView = findViewById(R.id.gv_share);
		shareItems = new ArrayList<HashMap<String, Object>>();
		Intent data = getIntent();
		// Missing extras stay null and are passed to every target as they are.
		shareUrl = data.getStringExtra("url");
		shareTitle = data.getStringExtra("title");
		shareDescription = data.getStringExtra("description");
		for (int i = 0; i < shareLabels.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", shareIcons[i]);
			map.put("ItemText", shareLabels[i]);
			shareItems.add(map);
		}
		SimpleAdapter shareAdapter = new SimpleAdapter(ShareActivity.this, shareItems, R.layout.layout_share_item,
				new String[] { "ItemImage", "ItemText" }, new int[] { R.id.ItemImage, R.id.ItemText });
		gridView.setAdapter(shareAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the index into shareLabels, so cases 0 to 4 follow that order.
				switch (position) {
				case 0:
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = shareUrl;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					// The launcher icon is decoded and PNG-encoded as the WeChat thumbnail.
					Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_108px);
					msg.thumbData = BitmapEncoder.bitmapToPngBytes(thumb, true);
					msg.title = shareTitle;
					msg.description = shareDescription;
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The current time in milliseconds serves as the transaction identifier for
					// the request.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneSession;
					wxApi.sendReq(req);
					break;
				case 1:
					WXWebpageObject webpage2 = new WXWebpageObject();
					webpage2.webpageUrl = shareUrl;
					WXMediaMessage msg2 = new WXMediaMessage(webpage2);
					Bitmap thumb2 = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_108px);
					msg2.thumbData = BitmapEncoder.bitmapToPngBytes(thumb2, true);
					msg2.title = shareTitle;
					msg2.description = shareDescription;
					SendMessageToWX.Req req2 = new SendMessageToWX.Req();
					req2.transaction = String.valueOf(System.currentTimeMillis());
					req2.message = msg2;
					// Only this scene differs from case 0: the timeline instead of a single chat.
					req2.scene = SendMessageToWX.Req.WXSceneTimeline;
					wxApi.sendReq(req2);
					break;
				case 2:
					Bundle params = new Bundle();
					params.putString("title", shareTitle);
					params.putString("summary", shareDescription);
					params.putString("targetUrl", shareUrl);
					// The preview image URL is built from the configured domain.
					params.putString("imageUrl",
							ConfigLoader.getInstance().getConfig("domain") + ":8080/SSCWebApp/download/app108.png");
					params.putString("appName", "攻城宝");
					params.putInt("req_type", 1);
					params.putInt("cflag", 0);
					shareToQQ(params);
					break;
				case 3:
					final Bundle params2 = new Bundle();
					params2.putInt("req_type", 1);
					params2.putString("title", shareTitle);
					params2.putString("summary", shareDescription);
					params2.putString("appName", "攻城宝");
					params2.putString("targetUrl", shareUrl);
					ArrayList<String> imageUrls = new ArrayList<String>();
					// Qzone takes a list of image URLs; this loop adds exactly one, the same image
					// that case 2 uses.
					for (int count = 0; count < 1; count++) {
						imageUrls.add(ConfigLoader.getInstance().getConfig("domain")
								+ ":8080/SSCWebApp/download/app108.png");
					}
					params2.putStringArrayList("imageUrl", imageUrls);
					shareToQzone(params2);
					break;
				case 4:
					// Falls back to a plain-text share of the URL through the system chooser.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/*");
					intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
					startActivity(Intent.createChooser(intent, "分享网址到："));
					break;
				// Positions outside 0 to 4 return before finish, leaving the activity open.
				default:
					return;
				}
				// Each handled tap closes the share screen right after dispatching.
				finish();
			}
		});
	}

	/**
	 * Field initializers run at construction, so both listeners exist before any click. Errors and
	 * completions show toasts; cancel does nothing here.
	 */
	IUiListener qqListener = new IUiListener() {

		@Override
		public void onError(UiError error) {
			ToastUtils.showLoggedToast(ShareActivity.this, "onError: " + error.errorMessage, "e");
		}

		@Override
		public void onComplete(Object response) {
			ToastUtils.showToast(ShareActivity.this, "onComplete: " + response.toString());
		}

		@Override
		public void onCancel() {

		}
	};
	/**
	 * Unlike qqListener, this one also shows a toast on cancel.
	 */
	IUiListener qzoneListener = new IUiListener() {

		@Override
		public void onError(UiError error) {
			ToastUtils.showLoggedToast(ShareActivity.this, "onError: " + error.errorMessage, "e");

		}

		@Override
		public void onComplete(Object response) {
			ToastUtils.showToast(ShareActivity.this, "onComplete: " + response.toString());
		}

		@Override
		public void onCancel() {
			ToastUtils.showToast(ShareActivity.this, "onCancel:test ");
		}
	};
}
