/*
 * Hosts the Unity player and bridges its calls to the East2West SDK wrapper, sending purchase
 * results back to the Unity object "CGame" through UnitySendMessage. onCreate asks for the
 * phone-state permission, then stores itself in the static instance and gets a BaseWrapper bound
 * to the shared callbackListener. Each lifecycle event is passed to that wrapper after super, when
 * the wrapper exists. Buy and ExitGame move to the UI thread before touching the wrapper, while
 * the ad and points methods only log.
 */
package com.zalronex.impossiball;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mellevex.e2wplay.E2WPlay;
import com.mellevex.east2westsdk.BaseWrapper;
import com.mellevex.east2westsdk.CallbackListener;
import com.mellevex.east2westsdk.WrapperInstance;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

// MainActivity inherits from the UnityPlayerActivity class
public class MainActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Null until onCreate runs; getInstance hands it out as a plain Object.
	 */
	public static MainActivity instance = null;
	
	/**
	 * Matched in onRequestPermissionsResult to pick out this request.
	 */
	private final int REQUEST_READ_PHONE_STATE = 16;
    /**
     * Starts at Const.ChinaNull, and no shown code assigns it.
     */
    public static int ChinaType = Const.ChinaNull;

	/**
	 * Set in onCreate. The lifecycle methods check it for null, while buy and ExitGame use it
	 * directly and so need onCreate to have run.
	 */
	private BaseWrapper mBaseWrapper;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("Unity", "MainActivity Activity1");

        // Runs before instance and mBaseWrapper are set, so when the permission is already held,
        // E2WPlay.init runs before the wrapper exists.
        requestPermissions();

		instance = this;
		mBaseWrapper = WrapperInstance.getWrapperInstance(this, callbackListener);

	}

    public void requestPermissions() {
        int checkCallPhonePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
        if(checkCallPhonePermission != PackageManager.PERMISSION_GRANTED){

            // When a rationale is due this only logs and asks nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                Log.i("Unity", "we should explain why we need this permission!");
            } else {
                Log.i("Unity", "==request the permission==");
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
            }
        }else{
            Log.i("Unity", "PERMISSION_GRANTED!");
            // E2WPlay.init runs only on this branch, once the permission is held.
            E2WPlay.init(this, "1000", "3205d0abff1c7416d49947c74e917024");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 16 is handled; any other code leaves this method with no action.
        switch (requestCode){
            case REQUEST_READ_PHONE_STATE:
                // A grant goes on to sign in through requestPermissions. A denial asks nothing
                // more, as a denial with "don't ask again" would answer each new request at once.
                // An empty result does nothing more here.
                if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    requestPermissions();
                }
                break;
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		if (mBaseWrapper != null) {
			mBaseWrapper.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBaseWrapper != null) {
			mBaseWrapper.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBaseWrapper != null) {
			mBaseWrapper.onDestroy();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (mBaseWrapper != null) {
			mBaseWrapper.onRestart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBaseWrapper != null) {
			mBaseWrapper.onStop();
		}
	}

	/**
	 * One listener is shared by getWrapperInstance and every purchase. Only the purchase callbacks
	 * act; the others have empty bodies.
	 */
	CallbackListener callbackListener = new CallbackListener() {
		@Override
		public void onLoginSuccessCallBack(Object result) {
		};

		@Override
		public void onLoginFailedCallBack() {
		};

		@Override
		public void onLoginCancelCallBack() {
		};

		@Override
		public void onLoginInvalidCallBack() {
		};

		@Override
		public void onPurchaseSuccessCallBack(String productId) {
			Log.i("Unity","onPurchaseSuccessCallBack:" + productId);
			UnityPlayer.UnitySendMessage("CGame", "OnPurchaseSuccess",productId);
		}

		@Override
		public void onPurchaseFailedCallBack(String productId) {
			Log.i("Unity","onPurchaseFailedCallBack:" + productId);
			UnityPlayer.UnitySendMessage("CGame", "OnPurchaseFailed",productId);
		}

		@Override
		public void onPurchaseCancelCallBack(String productId) {
			Log.i("Unity","onPurchaseCancelCallBack:" + productId);
			// A cancel is reported as OnPurchaseFailed, so the Unity side cannot tell it from a
			// failure.
			UnityPlayer.UnitySendMessage("CGame", "OnPurchaseFailed",productId);
		}

		@Override
		public void onGameItemState(ArrayList<com.mellevex.east2westsdk.Const.GameItem> listItems) {
		}

		@Override
		public void onExchangeSuccessCallBack(String msg, String soundPath) {
		}

		@Override
		public void onExchangeFailedCallBack(String msg, String soundPath) {
		}

		@Override
		public void onExchangeCancelCallBack() {
		}

		@Override
		public void onIsShowAds(boolean isShow) {
		}

		@Override
		public void onGameItemPackage(
				ArrayList<com.mellevex.east2westsdk.Const.PackageGameItem> packageGameItems) {
		}
	};

	/**
	 * Creates the dialog once and reuses it, and the isShowing check keeps a second call from
	 * showing it again.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("Please wait.....");
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public static Object getInstance() {
		Log.d("", "instance");
		return instance;
	}

	public void ShareWX(String msg){
		Log.d("Unity", msg);
	}
	/**
	 * Posts the purchase to the UI thread of UnityPlayer.currentActivity but calls buy on this
	 * instance. Its outcome arrives later through callbackListener.
	 */
	public void Buy(final String productId) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				buy(productId);

			}
		});
	}

	/**
	 * Runs on the calling thread; Buy is the wrapper that moves it to the UI thread.
	 */
	public void buy(String productId) {
		mBaseWrapper.purchase(productId, callbackListener);
	}

	/**
	 * Unlike Buy, this calls E2WPlay.show on whatever thread invoked it.
	 */
	public void ShowE2WPlay() {
		Log.d("Unity", "ShowE2WPlay");
		E2WPlay.show(this);
	}

	/**
	 * This and the ad and points methods below only log and send nothing back to Unity.
	 */
	public void RequestVideoAd() {
		Log.d("Unity", "Request Video Ad");
	}

	public void ShowVideoAds() {
		Log.d("Unity", "Show Video Ads");
	}

	public void ShowOffersAds() {
		Log.d("Unity", "Show Offers Ads");
	}

	public void QueryPoints() {
		Log.d("Unity", "QueryPoints");
	}

	public void SpendPoints(int point) {
		Log.d("Unity", "SpendPoints" + point);
	}

	public void AwardPoints(int point) {
		Log.d("Unity", "AwardPoints" + point);
	}

	public void ShowLeaderboards(String score){

	}
	
	public void ShowAds() {
		Log.d("Unity", "show ADs");
	}
	public void HideAds() {
		Log.d("Unity", "hide ADs");
	}
	
	/**
	 * Like Buy, this posts to the UI thread before the wrapper's exitGame runs.
	 */
	public void ExitGame(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBaseWrapper.exitGame();
			}
		});
	}
}
