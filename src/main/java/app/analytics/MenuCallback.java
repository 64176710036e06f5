/*
 * Reports action-bar menu opening and closing as analytics events under one category, with a flag
 * that silences a single report.
 */
package app.analytics;

import android.content.Context;

import androidx.appcompat.app.ActionBar;

public class MenuCallback implements ActionBar.OnMenuVisibilityListener {
	
	public boolean suppressed = false;
	
	public Context context = null;
	
	public String category = "";
	
	public MenuCallback(Context context, String category) {
		this.context = context;
		this.category = category;
	}
	
	@Override
	public void onMenuVisibilityChanged(boolean expanded) {
		
		String action = "Menu Cancelled";
		
		if (expanded) {
			action = "Menu";
		}
		
		if (!suppressed) {
			AnalyticsTracker.getInstance(context).trackEventSimple(category, action);
		}
		
		// Reset after every change, so setting suppressed hides only the next report.
		suppressed = false;
	}
}
