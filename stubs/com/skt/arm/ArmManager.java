/*
 * Stand-in for T store's ARM licence service, which no registry serves and which is not rebuilt
 * here. Like the service, it answers later, on the main looper, through ArmListener.onArmResult,
 * with the state in nNetState. As an app store it answers unpaid: 20, authentication failed.
 * Only a test's own call to answerForTest gives another state.
 */
package com.skt.arm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ArmManager {
	private static int answer = 20;

	public int nNetState;
	private ArmListener listener;

	public ArmManager(Context context) {
	}

	public static void answerForTest(int state) {
		answer = state;
	}

	public void setArmListener(ArmListener listener) {
		this.listener = listener;
	}

	public void ARM_Plugin_ExecuteARM(String aid) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				nNetState = answer;
				listener.onArmResult();
			}
		});
	}
}
