// Stand-in for the broker's ForexConnect API: how a table row changed.
package com.fxcore2;

public enum O2GTableUpdateType
{
	INSERT, UPDATE, DELETE
}
