/*
 * Reports usage to a Google Analytics tracker taken from the MainApp application object. The
 * number of days since first use comes from a timestamp kept in default shared preferences and
 * written on the first call. SetSegment sends that day count as a bucketed custom dimension,
 * together with a premium flag. The other helpers send a purchase screen view built from a Bundle,
 * or a plain event.
 */
package com.lanrono.vnchid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

public class Analytics {
	/**
	 * Custom dimension indices passed to setCustomDimension in SetSegment.
	 */
	static final int SEGMENT_DAY_USE = 1;
	static final int SEGMENT_PREMIUM = 2;

	public static void SetSegment(Activity mActivity) {
		int dayCount = GetUsageDayCount(mActivity);
		boolean isPremium = false;
		
		Tracker tracks = ((MainApp) mActivity.getApplication()).getTracker();
		// Buckets: 1 gives "Day 1", 2 to 7 gives "Day 2-7", 8 to 30 gives "Day 8-30", and 31 or
		// more gives "Day 30+".
		tracks.send(new HitBuilders.AppViewBuilder()
				.setCustomDimension(
						SEGMENT_DAY_USE,
						dayCount == 1 ? "Day 1" : (dayCount <= 7 ? "Day 2-7"
								: (dayCount < 31 ? "Day 8-30" : "Day 30+")))
				.setCustomDimension(SEGMENT_PREMIUM,
						isPremium ? "True" : "False").build());
	}

	public static int GetUsageDayCount(Context context) {
		SharedPreferences shp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The first call stores the current time, so that call returns 1.
		if (!shp.contains("firstuse"))
			shp.edit().putLong("firstuse", System.currentTimeMillis()).commit();
		long firstuse = shp.getLong("firstuse", System.currentTimeMillis());
		// Whole elapsed days plus one: 36 hours after first use gives 129600000 / 86400000 = 1, so
		// this returns day 2.
		return (int) ((System.currentTimeMillis() - firstuse) / (24 * 3600 * 1000)) + 1;
	}

	public static void SendAdvanceEcommerce(Activity mActivity, Bundle info) {
		// Reads the sku, name, category, price, id, store, source and revenue keys from the
		// Bundle; price is read as an int and revenue as a double.
		Product product = new Product().setId(info.getString("sku"))
				.setName(info.getString("name"))
				.setCategory(info.getString("category"))
				.setPrice(info.getInt("price"))
				.setBrand("ExamplePublisher").setQuantity(1);

		ProductAction productAction = new ProductAction(
				ProductAction.ACTION_PURCHASE)
				.setTransactionId(info.getString("id"))
				.setTransactionAffiliation(info.getString("store"))
				.setProductListSource(info.getString("source"))
				.setTransactionRevenue(info.getDouble("revenue"));

		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
				.addProduct(product).setProductAction(productAction);

		Tracker tracks = ((MainApp) mActivity.getApplication()).getTracker();
		tracks.send(builder.build());
	}

	public static void SendEvent(Activity mActivity, String category,
			String action, String label, long value) {
		Tracker tracks = ((MainApp) mActivity.getApplication()).getTracker();
		tracks.send(new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction(action)
		.setLabel(label)
		.setValue(value)
		.build());
	}
}
