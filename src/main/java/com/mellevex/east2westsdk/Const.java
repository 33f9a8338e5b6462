/*
 * Empty holder types for the game items and item packages passed through CallbackListener.
 */
package com.mellevex.east2westsdk;

public class Const {
	public static class GameItem {
	}

	public static class PackageGameItem {
	}
}
