// Stand-in for T store's ARM library, which no registry serves: see ArmManager.
package com.skt.arm;

public class ArmLog {
	public static boolean mBLogEnable;
}
