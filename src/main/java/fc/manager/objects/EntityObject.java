/*
 * A mutable holder with a getter and setter for each of three fields: an ApplicationInfo, a View
 * and a NativeExpressAdView. Each field stays null until it is set.
 */
package fc.manager.objects;

import android.content.pm.ApplicationInfo;
import android.view.View;

import com.google.android.gms.ads.NativeExpressAdView;

/**
 * One row of the installed-apps list: an app (appInfo set) or an ad (view set).
 */
public class EntityObject {
	private ApplicationInfo appInfo;
	private View view;
	private NativeExpressAdView nativeExpressAdView;

	public ApplicationInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(ApplicationInfo appInfo) {
		this.appInfo = appInfo;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public NativeExpressAdView getNativeExpressAdView() {
		return nativeExpressAdView;
	}

	public void setNativeExpressAdView(NativeExpressAdView nativeExpressAdView) {
		this.nativeExpressAdView = nativeExpressAdView;
	}
}
