// Stand-in for the broker's ForexConnect API: the answers of O2GPermissionChecker.
package com.fxcore2;

public enum O2GPermissionStatus
{
	PERMISSION_ENABLED, PERMISSION_DISABLED
}
