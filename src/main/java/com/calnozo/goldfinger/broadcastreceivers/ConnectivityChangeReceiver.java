/*
 * Turns connectivity-change broadcasts into onConnected or onDisconnected calls on the one
 * listener given through setConnectivityChangeListener; with no listener set, a broadcast is only
 * logged.
 */
package com.calnozo.goldfinger.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calnozo.goldfinger.interfaces.ConnectivityChangeListener;
import com.calnozo.goldfinger.utils.logging.KLog;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	ConnectivityChangeListener connectivityChangeListener;

	@Override
	public void onReceive(Context context, Intent intent) {

		KLog.v("ConnectivityChangeReceiver", intent.toString());
		if (connectivityChangeListener == null) {
			return;
		}
		// Only an EXTRA_NO_CONNECTIVITY of true means disconnected; an absent extra or a false one
		// both count as connected.
		if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				connectivityChangeListener.onDisconnected();
			} else {
				connectivityChangeListener.onConnected();
			}
		} else {
			connectivityChangeListener.onConnected();
		}
	}

	public ConnectivityChangeListener getConnectivityChangeListener() {
		return connectivityChangeListener;
	}

	public void setConnectivityChangeListener(ConnectivityChangeListener connectivityChangeListener) {
		this.connectivityChangeListener = connectivityChangeListener;
	}

}
