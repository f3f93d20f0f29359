/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 * A singleton holding a Context; null unless set.
 */
package in.verse.mpayment;

import android.content.Context;

public final class AppContextProvider {

	private static final AppContextProvider INSTANCE = new AppContextProvider();

	private volatile Context context = null;

	private AppContextProvider() {
	}

	public static AppContextProvider getInstance() {
		return INSTANCE;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
