/*
 * Stand-in for the scripting bridge's AndroidProxy (outside code that no registry serves): on the phone it
 * serves the device's APIs to the script over JSON-RPC. Here it serves nothing; it only lets the app's code run.
 */
package com.googlecode.android_scripting;

import android.app.Service;
import android.content.Intent;

import com.googlecode.android_scripting.jsonrpc.RpcReceiverManager;

import java.util.ArrayList;
import java.util.List;

public class AndroidProxy {
	private final RpcReceiverManagerFactory mFactory = new RpcReceiverManagerFactory();

	public AndroidProxy(Service service, Intent intent, boolean requiresHandshake) {
	}

	public void startLocal() {
	}

	public void shutdown() {
	}

	public RpcReceiverManagerFactory getRpcReceiverManagerFactory() {
		return mFactory;
	}

	public static class RpcReceiverManagerFactory {
		private final List<RpcReceiverManager> mManagers = new ArrayList<RpcReceiverManager>();

		RpcReceiverManagerFactory() {
			mManagers.add(new RpcReceiverManager());
		}

		public List<RpcReceiverManager> getRpcReceiverManagers() {
			return mManagers;
		}
	}
}
