/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 * The SDK's holder of the host app's Context: no host hands it one here, so it has none
 * and PaymentActivity uses its own application context.
 */
package in.verse.mpayment;

import android.content.Context;

public final class AppContextProvider {

	private static final AppContextProvider INSTANCE = new AppContextProvider();

	private AppContextProvider() {
	}

	public static AppContextProvider getInstance() {
		return INSTANCE;
	}

	public Context getContext() {
		return null;
	}
}
