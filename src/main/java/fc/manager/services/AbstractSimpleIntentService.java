/*
 * Base IntentService that, on each creation, turns Firebase Analytics collection off when Prefs
 * reports an opt-out and on otherwise, ignoring any exception from either call.
 */
package fc.manager.services;

import android.app.IntentService;

import com.google.firebase.analytics.FirebaseAnalytics;

import fc.manager.utils.Prefs;

public abstract class AbstractSimpleIntentService extends IntentService {

	private FirebaseAnalytics mFirebaseAnalytics;
	
	public AbstractSimpleIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		if(Prefs.isOptOut(this)){
			try{
				mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
			}catch(Exception e){} 
		}else {
			try{
				mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
			}catch(Exception e){} 
		}
	}
}
