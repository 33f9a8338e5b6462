/*
 * Callbacks through which a channel wrapper tells the game the results of login, purchase and
 * exchange, the state of items and packages, and whether to show ads.
 */
package com.mellevex.east2westsdk;

import java.util.ArrayList;

/**
 * What a channel's wrapper reports back to the game.
 */
public interface CallbackListener {
	void onLoginSuccessCallBack(Object result);

	void onLoginFailedCallBack();

	void onLoginCancelCallBack();

	void onLoginInvalidCallBack();

	/**
	 * Each purchase outcome names its product by id.
	 */
	void onPurchaseSuccessCallBack(String productId);

	void onPurchaseFailedCallBack(String productId);

	void onPurchaseCancelCallBack(String productId);

	void onGameItemState(ArrayList<Const.GameItem> listItems);

	void onExchangeSuccessCallBack(String msg, String soundPath);

	void onExchangeFailedCallBack(String msg, String soundPath);

	void onExchangeCancelCallBack();

	void onIsShowAds(boolean isShow);

	void onGameItemPackage(ArrayList<Const.PackageGameItem> packageGameItems);
}
