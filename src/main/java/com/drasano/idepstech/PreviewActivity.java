/*
 * Shows a live camera preview from either a USB-attached or a Wi-Fi camera, with controls for
 * photos, video recording, mirroring, exposure and a grid-line overlay. Camera controller
 * callbacks post message codes to mainHandler, which updates the loading spinner, the record timer
 * and the button states. ControllerManager owns both controllers and, in switchController, makes
 * one of them active based on the GlobalState flags, with USB taking priority over Wi-Fi; it also
 * forwards lifecycle calls to them. checkConnect shows or hides the no-connection dialog from the
 * same flags, while the onNotify* hooks let device-side events trigger recording, zoom, photos and
 * the low-power icon.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hjq.xtoast.MyToast;
import com.torrelin.baselib.DeviceInfoManager;
import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.listeners.OnPreviewCloseListener;
import com.torrelin.baselib.listeners.OnRecordingStateListener;
import com.torrelin.baselib.listeners.OnResponseListener;
import com.torrelin.baselib.listeners.OnTakePhotoStateListener;
import com.torrelin.baselib.utils.DDLog;
import com.torrelin.baselib.utils.FormatUtil;
import com.drasano.idepstech.broadcast.NetworkStateReceiver;
import com.drasano.idepstech.interfaces.ICameraController;
import com.drasano.idepstech.interfaces.IUsbCameraStateListener;
import com.drasano.idepstech.usb.UsbCameraController;
import com.drasano.idepstech.utils.AnimationUtil;
import com.torrelin.baselib.utils.ParseUtil;
import com.drasano.idepstech.view.NoConnectDialog;
import com.drasano.idepstech.wifi.WifiCameraController;
import com.drasano.opengl.JfGLSurfaceView;
import com.drasano.udp.UdpCommander;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import notchtools.geek.com.notchtools.NotchTools;

public class PreviewActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Message codes for mainHandler, which switches on msg.what, so each code must stay distinct.
	 */
	private final int USB_PREVIEWING = 1;
	private final int WIFI_PREVIEWING = 2;
	private final int RECORD_START = 3;
	private final int RECORDING = 4;
	private final int RECORD_STOP = 5;
	private final int RECORD_ERROR = 6;
	private final int USB_PREVIEW_START = 7;
	private final int USB_PREVIEW_STOP = 8;
	private final int WIFI_PREVIEW_START = 9;
	private final int WIFI_PREVIEW_STOP = 10;
	private final int RECREATE_ACTIVITY = 11;

	protected ImageButton btnGallery, btnSetting, btnMirror;
	protected TextView tvRecordTime;
	protected ImageButton btnReturn;
	protected ImageView imgLowPower;
	private ImageButton btnTakePic, btnRecord;

	private ImageButton btnExposureAdd,btnExposureReduce,btnExposureRestore,btnFocus;

	private ImageView loadingView;
	/**
	 * Blocks overlapping captures: takePhoto sets it, and the capture callbacks clear it again on
	 * the UI thread.
	 */
	private boolean isTakePhoto = false;
	private NoConnectDialog noConnectDialog;
	/**
	 * Assigned in onCreate after the views are found; onStart, onStop and several handlers
	 * dereference it without a null check.
	 */
	private ControllerManager controller;
	private LinearLayout layoutBottom;
	private LinearLayout layoutCtrl;
	private TextView tvFwVersion;
	private ImageView imgBenchLine;

	/**
	 * Recording callbacks mostly just post codes, so all view changes happen in mainHandler rather
	 * than on the recorder's calling thread.
	 */
	private OnRecordingStateListener recordingStateListener = new OnRecordingStateListener() {
		@Override
		public void OnRecordStart() {
			mainHandler.sendEmptyMessage(RECORD_START);
		}

		@Override
		public void OnRecordProgress(int second) {
			// arg1 carries the elapsed seconds, which the RECORDING case formats into the timer
			// text.
			Message message = new Message();
			message.what = RECORDING;
			message.arg1 = second;
			mainHandler.sendMessage(message);
		}

		@Override
		public void OnRecordEnd() {
			mainHandler.sendEmptyMessage(RECORD_STOP);
		}

		@Override
		public void onError(final String errMsg) {
			Message msg = new Message();
			msg.what = RECORD_ERROR;
			// Only the exact text "not support" is swapped for the localized message; any other
			// error text is shown as received.
			if (errMsg.equals("not support")) {
				msg.obj = getResources().getString(R.string.txt_your_phone_not_support);
			} else {
				msg.obj = errMsg;
			}
			mainHandler.sendMessage(msg);
		}

		@Override
		public void onRecordResolutionChanged() {
			//切换分辨率提示
			MyToast.showWarnWithTime(PreviewActivity.this, getString(R.string.txt_resolution_not_support), 4000);
		}
	};

	/**
	 * Preview state changes go through mainHandler; the heartbeat events reuse the onNotify hooks,
	 * which post to the UI thread themselves, and a single tap toggles the control panel.
	 */
	private WifiCameraController.OnWifiCameraEventListener wifiCameraStateListener = new WifiCameraController.OnWifiCameraEventListener() {
		@Override
		public void onPreviewStart() {
			mainHandler.sendEmptyMessage(WIFI_PREVIEW_START);
		}

		@Override
		public void onPreviewing() {
			mainHandler.sendEmptyMessage(WIFI_PREVIEWING);
		}

		@Override
		public void onPreviewStop() {
			mainHandler.sendEmptyMessage(WIFI_PREVIEW_STOP);
		}

		@Override
		public void onLowPower() {
			onNotifyLowPowerHeartbeat();
		}

		@Override
		public void onNormal() {
			onNotifyNormalHeartbeat();
		}

		@Override
		public void onSingleTouch() {
			onShowViewTap();
		}
	};

	/**
	 * Attaching or detaching the USB camera re-evaluates which controller is active, and a
	 * disconnect also refreshes the no-connection dialog.
	 */
	private IUsbCameraStateListener usbCameraStateListener = new IUsbCameraStateListener() {

		@Override
		public void onConnect() {
			if (controller != null) {
				controller.switchController();
			}
		}

		@Override
		public void onPreviewing() {
			mainHandler.sendEmptyMessage(USB_PREVIEWING);
		}

		@Override
		public void onPreviewStart() {
			mainHandler.sendEmptyMessage(USB_PREVIEW_START);
		}

		@Override
		public void onDisconnect() {
			if (controller != null) {
				controller.switchController();
			}
			checkConnect();
		}
	};
	/**
	 * The Handler is created during activity construction on the main thread, so it runs on the
	 * main looper; messages are dropped once finishing so a closing screen's views are left alone.
	 * Returning false lets the Handler's own handleMessage run afterwards.
	 */
	private Handler mainHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (!isFinishing()) {
				switch (msg.what) {
					case USB_PREVIEWING:
					case WIFI_PREVIEWING:
						setPreviewingUi();
						break;
					case RECORD_START:
						DDLog.w("录制开始");
						tvRecordTime.setVisibility(View.VISIBLE);
						btnRecord.setEnabled(true);
						btnRecord.setClickable(true);
						break;
					case RECORDING:
						int second = msg.arg1;
						String time = FormatUtil.getFormatTime(second);
						tvRecordTime.setText(time);
						// The record button is enabled again once progress reaches 2 seconds, e.g.
						// progress 1 leaves its state unchanged and progress 2 enables it.
						if (second >= 2) {
							btnRecord.setEnabled(true);
							btnRecord.setClickable(true);
						}
						break;
					case RECORD_STOP:
						DDLog.i(" 录制结束 ");
						// The finished video is handed to the active controller to save before the
						// timer resets to 00:00:00 and the record controls are restored.
						if (controller.get() != null) {
							controller.get().saveVideoToGallery();
						}
						tvRecordTime.setVisibility(View.INVISIBLE);
						tvRecordTime.setText("00:00:00");
						btnRecord.setImageResource(R.mipmap.img_btn_record);
						setRecordingUI(false);
						btnRecord.setEnabled(true);
						btnRecord.setClickable(true);
						break;
					case WIFI_PREVIEW_STOP:
						checkConnect();
						break;
					case WIFI_PREVIEW_START:
					// Both preview-start codes show the spinner, which stays up until a PREVIEWING
					// code clears it in setPreviewingUi.
					case USB_PREVIEW_START:
						checkConnect();
						setLoadingView();
						checkConnect();
						break;
					case RECORD_ERROR:
						// The controller is told about the failure first; then the failure text
						// plus msg.obj is toasted and the record controls are reset as on a normal
						// stop.
						if (controller.get() != null) {
							controller.get().onRecordError();
						}
						MyToast.showFail(PreviewActivity.this, getResources().getString(R.string.txt_record_video_failed) + msg.obj);
						setRecordingUI(false);
						btnRecord.setImageResource(R.mipmap.img_btn_record);
						btnRecord.setEnabled(true);
						btnRecord.setClickable(true);
						break;
				}
			}
			return false;
		}
	});

	/**
	 * Pushes the top-row views below the status bar by setting their top padding to the status
	 * height reported by NotchTools, keeping their other paddings.
	 */
	private void fitBar() {
		int statusBarHeight = NotchTools.getFullScreenTools().getStatusHeight(getWindow());
		tvRecordTime.setPadding(tvRecordTime.getPaddingLeft(), statusBarHeight, tvRecordTime.getPaddingRight(), tvRecordTime.getPaddingBottom());
		btnReturn.setPadding(btnReturn.getPaddingLeft(), statusBarHeight, btnReturn.getPaddingRight(), btnReturn.getPaddingBottom());
		imgLowPower.setPadding(imgLowPower.getPaddingLeft(), statusBarHeight, imgLowPower.getPaddingRight(), imgLowPower.getPaddingBottom());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStateBarShow(false);//底部导航栏隐藏
		setContentView(R.layout.activity_camera);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设备保持高亮
		initDebugPanel();
		initView();
		controller = new ControllerManager();
		configScreenSize();
		checkConnect();
		fitBar();
	}

	private void initView() {
		layoutBottom = findViewById(R.id.layout_bottom);
		layoutCtrl = findViewById(R.id.layout_ctrl);

		btnExposureAdd = findViewById(R.id.btn_exposure_add);
		btnExposureReduce = findViewById(R.id.btn_exposure_reduce);
		btnExposureRestore = findViewById(R.id.btn_exposure_restore);
		btnFocus = findViewById(R.id.btn_focus);
		imgBenchLine = findViewById(R.id.img_bench_line);
		tvFwVersion = findViewById(R.id.tv_fw_version);
		btnExposureAdd.setOnClickListener(this);
		btnExposureReduce.setOnClickListener(this);
		btnExposureRestore.setOnClickListener(this);
		btnFocus.setOnClickListener(this);

		loadingView = findViewById(R.id.img_loading);
		btnGallery = findViewById(R.id.btn_media_gallery);
		btnSetting = findViewById(R.id.btn_setting);
		btnMirror = findViewById(R.id.btn_mirror);
		btnTakePic = findViewById(R.id.btn_take_picture);
		imgLowPower = findViewById(R.id.img_low_power);

		btnGallery.setOnClickListener(this);
		btnSetting.setOnClickListener(this);
		btnMirror.setOnClickListener(this);
		btnTakePic.setOnClickListener(this);

		tvRecordTime = findViewById(R.id.tv_record_time);
		btnRecord = findViewById(R.id.btn_record);
		btnRecord.setOnClickListener(this);
		btnReturn = findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		DDLog.i("onBackPressed");
		if (controller.get() != null) {
			controller.get().stopRecording();
			controller.get().stopPreview(new OnPreviewCloseListener() {
				@Override
				public void onClosed() {
				}

				@Override
				public void onError(String errMsg) {
				}
			});
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		// The exposure commands go to the DeviceInfoManager singleton and their Boolean responses
		// are ignored; btn_focus only toggles the bench-line overlay between VISIBLE and GONE.
		switch (v.getId()) {
			case R.id.btn_exposure_add:
				DeviceInfoManager.getInstance().addExposure(new OnResponseListener<Boolean>() {
					@Override
					public void onResponse(Boolean data) {

					}
				});
				break;
			case R.id.btn_exposure_reduce:
				DeviceInfoManager.getInstance().reduceExposure(new OnResponseListener<Boolean>() {
					@Override
					public void onResponse(Boolean data) {

					}
				});
				break;
			case R.id.btn_exposure_restore:
				DeviceInfoManager.getInstance().restoreExposure(new OnResponseListener<Boolean>() {
					@Override
					public void onResponse(Boolean data) {

					}
				});
				break;
			case R.id.btn_focus:
				imgBenchLine.setVisibility(imgBenchLine.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				break;
			case R.id.btn_media_gallery:
				startActivity(new Intent(PreviewActivity.this, GalleryActivity.class));
				break;

			case R.id.btn_setting:
				// Recording and the preview are stopped before the settings screen opens, passing
				// a null close listener.
				if (controller.get() != null) {
					controller.get().stopRecording();
					controller.get().stopPreview(null);
				}

				startActivity(new Intent(PreviewActivity.this, Setting1Activity.class));
				break;

			case R.id.btn_mirror:
				if (controller.get() != null) {
					// Flips the controller's current mirror state.
					controller.get().setMirror(!controller.get().isMirror());
				}
				break;

			case R.id.btn_return:
				finish();
				break;

			case R.id.btn_take_picture:
				takePhoto();
				break;

			case R.id.btn_record:
				// Recording needs an active controller that is previewing. On start, the button is
				// disabled until RECORD_START or RECORDING enables it again, so repeated taps
				// cannot start twice. On stop, getRecordTime() must exceed 2: at 2 the too-short
				// warning is shown, at 3 recording stops and RECORD_STOP restores the UI.
				if (controller.get() != null && controller.get().isPreviewing()) {
					if (!controller.get().isRecord()) {
						btnRecord.setEnabled(false);
						btnRecord.setClickable(false);
						controller.get().startRecording(recordingStateListener);
						btnRecord.setImageResource(R.mipmap.img_btn_recording);
						setRecordingUI(true);
					} else {
						if (controller.get().getRecordTime() > 2) {
							controller.get().stopRecording();
							btnRecord.setImageResource(R.mipmap.img_btn_record);
						} else {
							MyToast.showWarn(PreviewActivity.this, getResources().getString(R.string.txt_record_too_less));
						}
					}
				}
				break;
		}
	}

	/**
	 * A second call while isTakePhoto is true returns at once, e.g. a tap and a device-side photo
	 * command arriving together yield one capture. The button is dimmed to 0.4 on start and
	 * restored to full opacity on success or error.
	 */
	private void takePhoto() {
		if (isTakePhoto) {
			return;
		}
		if (controller.get() != null && controller.get().isPreviewing()) {
			isTakePhoto = true;
			OnTakePhotoStateListener takePhotoStateListener = new OnTakePhotoStateListener() {
				@Override
				public void onStart() {
					btnTakePic.setAlpha(0.4f);
				}

				@Override
				public void onTakePhoto(boolean isSuccess) {
					DDLog.i("拍照成功");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isTakePhoto = false;
							btnTakePic.setAlpha(1f);
						}
					});
				}

				@Override
				public void onError(String error) {
					DDLog.e("拍照失败:" + error);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isTakePhoto = false;
							btnTakePic.setAlpha(1f);
						}
					});
				}
			};
			if (controller.get() != null) {
				controller.get().takePicture(takePhotoStateListener);
			}
		}
	}


	@Override
	public void onWifiConnectStateChanged(final boolean isConnect) {
		super.onWifiConnectStateChanged(isConnect);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isConnect) {
					if (controller != null) {
						controller.switchController();
						controller.get().startPreview();
					}
				} else {
					if (controller != null && controller.get() != null) {
						controller.get().stopPreview(null);
					}
					if (controller != null) {
						controller.switchController();
					}
					dismissLowPowerImg();
				}
				checkConnect();
				if (isConnect) {
					UdpCommander.getInstance().connect();
				} else {
					UdpCommander.getInstance().disconnect();
				}
			}
		});
	}

	/**
	 * Slides the control panel and the return button out or in depending on whether the panel is
	 * visible now; layoutBottom moves with them only when GlobalState.isWMS010() is true.
	 */
	private void onShowViewTap() {
		if (layoutCtrl.getVisibility() == View.VISIBLE) {
			AnimationUtil.transOutBottom(layoutCtrl);
			btnReturn.setVisibility(View.GONE);
			if (GlobalState.isWMS010()) {
				AnimationUtil.transOutBottom(layoutBottom);
			}

		} else {
			AnimationUtil.transInBottom(layoutCtrl);
			btnReturn.setVisibility(View.VISIBLE);
			if (GlobalState.isWMS010()) {
				AnimationUtil.transInBottom(layoutBottom);
			}
		}
	}

	/**
	 * Shows the loading image above the other views and starts its rotation.
	 */
	private void setLoadingView() {
		if (loadingView != null) {
			if (loadingView.getVisibility() != View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
			loadingView.bringToFront();
			AnimationUtil.selfRotate(loadingView);
		}
	}

	/**
	 * Hides the loading image and stops its rotation once frames are arriving.
	 */
	private void setPreviewingUi() {
		if (loadingView != null) {
			if (loadingView.getVisibility() == View.VISIBLE) {
				loadingView.setVisibility(View.GONE);
			}
			loadingView.clearAnimation();
		}
	}

	/**
	 * Always posts to the UI thread and locks on the activity, so calls from camera or network
	 * callbacks cannot show the dialog twice. The dialog is created on first use, dismissed when
	 * either a Wi-Fi device or a USB device is present, and shown when neither is; nothing happens
	 * while finishing.
	 */
	private void checkConnect() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (PreviewActivity.this) {
					if (isFinishing()) {
						return;
					}
					if (noConnectDialog == null) {
						noConnectDialog = new NoConnectDialog(PreviewActivity.this);
					}
					if (GlobalState.isWifiDeviceConnected || GlobalState.isUsbDeviceAttached()) {
						if (noConnectDialog.isShowing()) {
							noConnectDialog.dismiss();
						}
					} else {
						if (!noConnectDialog.isShowing()) {
							noConnectDialog.show();
						}
					}
				}
			}
		});


	}

	/**
	 * cameraController is the active controller or null; the USB and Wi-Fi controllers and their
	 * preview views are created once and reused across switches.
	 */
	private class ControllerManager {
		private UsbCameraController usbCameraController;
		private WifiCameraController wifiCameraController;
		private ICameraController cameraController;
		private JfGLSurfaceView wifiPreviewView;
		private UVCCameraTextureView usbPreviewView;

		/**
		 * Registers the GL view with the PreviewManager singleton and routes its single taps to
		 * onShowViewTap before the controllers are built.
		 */
		private ControllerManager() {
			wifiPreviewView = findViewById(R.id.wifi_camera_view);
			PreviewManager.getInstance().setGlSurfaceView(wifiPreviewView);
			PreviewManager.getInstance().setPreviewListener(new PreviewManager.OnPreviewListener() {
				@Override
				public void onSingleTouched() {
					onShowViewTap();
				}
			});
			wifiCameraController = new WifiCameraController(PreviewActivity.this, wifiCameraStateListener);
			usbPreviewView = findViewById(R.id.usb_camera_view);
			usbCameraController = new UsbCameraController(PreviewActivity.this, usbPreviewView,
					usbCameraStateListener);
		}

		private void switchController() {
			// USB wins when both are present. A switch happens only when the active controller is
			// missing or of the other type; the old one has its preview and recording stopped
			// first. View visibility is changed through runOnUiThread because callers may be on
			// other threads. With no device, the active controller becomes null without stopping
			// anything.
			if (GlobalState.isUsbDeviceAttached()) {
				if (cameraController == null || !(cameraController instanceof UsbCameraController)) {
					if (cameraController != null) {
						cameraController.stopPreview(null);
						cameraController.stopRecording();
					}
					cameraController = usbCameraController;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DDLog.w("切换usb控制器可见");
							usbPreviewView.setVisibility(View.VISIBLE);
							// This view also shows the USB frames that PreviewManager draws, and
							// takes the preview's taps and pinches, so it stays visible.
							wifiPreviewView.setVisibility(View.VISIBLE);
						}
					});
				}
			} else if (GlobalState.isWifiDeviceConnected) {
				if (cameraController == null || !(cameraController instanceof WifiCameraController)) {
					if (cameraController != null) {
						cameraController.stopPreview(null);
						cameraController.stopRecording();
					}
					cameraController = wifiCameraController;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DDLog.w("切换wifi控制器可见");
							usbPreviewView.setVisibility(View.INVISIBLE);
							wifiPreviewView.setVisibility(View.VISIBLE);
						}
					});
				}
			} else {
				cameraController = null;
			}
		}

		/**
		 * May be null, so callers check it before use.
		 */
		public ICameraController get() {
			return cameraController;
		}

		/**
		 * Only the USB controller receives start and stop; both controllers receive pause, resume
		 * and destroy.
		 */
		public void onStart() {
			usbCameraController.onActivityStart();
		}

		public void onPause() {
			usbCameraController.onActivityPause();
			wifiCameraController.onActivityPause();
		}

		public void onResume() {
			usbCameraController.onActivityResume();
			wifiCameraController.onActivityResume();
		}

		public void onStop() {
			usbCameraController.onActivityStop();
		}

		/**
		 * Returns false when no controller is active.
		 */
		public boolean isPreviewing() {
			return cameraController != null && cameraController.isPreviewing();
		}

		public void onDestroy() {
			usbCameraController.onActivityDestroy();
			wifiCameraController.onActivityDestroy();
			// Releases the shared PreviewManager after both controllers are destroyed.
			PreviewManager.getInstance().onRelease();
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		controller.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
	}


	@Override
	protected void onPause() {
		// Controllers pause and the low-power icon is hidden before the base class pauses.
		if (controller != null) {
			controller.onPause();
		}
		dismissLowPowerImg();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		controller.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the network receiver and the UdpCommander test hook, then destroys the
		// controllers and dismisses the dialog; clearing the field means a later checkConnect run
		// would build a new dialog.
		NetworkStateReceiver.getInstance().removeCallback(this);
		// The debug panel's listener (set in initDebugPanel()) holds this activity and its views.
		UdpCommander.getInstance().setTestInterface(null);
		if (controller != null) {
			controller.onDestroy();
		}
		if (noConnectDialog != null) {
			noConnectDialog.dismiss();
			noConnectDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * While recording, return, gallery and settings are disabled and dimmed to 0.3 alpha so the
	 * user cannot leave mid-recording; the mirror and photo buttons stay enabled.
	 */
	private void setRecordingUI(boolean isRecord) {
		btnReturn.setEnabled(!isRecord);
		btnGallery.setEnabled(!isRecord);
		btnSetting.setEnabled(!isRecord);
		btnReturn.setAlpha(isRecord ? 0.3f : 1.0f);
		btnGallery.setAlpha(isRecord ? 0.3f : 1.0f);
		btnSetting.setAlpha(isRecord ? 0.3f : 1.0f);
	}

	/**
	 * Stores the dimensions in landscape terms: in portrait the metrics are swapped, e.g.
	 * 1080x2340 metrics give screenWidth 2340 and screenHeight 1080.
	 */
	public void configScreenSize() {
		int orientation = getResources().getConfiguration().orientation;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			GlobalState.screenWidth = dm.heightPixels;
			GlobalState.screenHeight = dm.widthPixels;
		} else {
			GlobalState.screenWidth = dm.widthPixels;
			GlobalState.screenHeight = dm.heightPixels;
		}
		DDLog.i("屏幕宽高:" + GlobalState.screenWidth + "," + GlobalState.screenHeight);
	}

	@Override
	public void onNotifyRecord() {
		super.onNotifyRecord();
		if (controller.get() != null && controller.get() instanceof WifiCameraController) {
			if (controller.get().isRecord()) {
				controller.get().stopRecording();
			} else {
				controller.get().startRecording(recordingStateListener);
			}
		}
	}

	@Override
	public void onNotifyScaleToBig() {
		super.onNotifyScaleToBig();
		if (controller.get() != null && controller.get() instanceof WifiCameraController) {
			((WifiCameraController) controller.get()).scaleToBig(null);
		}
	}

	@Override
	public void onNotifyScaleToSmall() {
		super.onNotifyScaleToSmall();
		if (controller.get() != null && controller.get() instanceof WifiCameraController) {
			((WifiCameraController) controller.get()).scaleToSmall(null);
		}
	}

	@Override
	public void onNotifyTakePhoto() {
		super.onNotifyTakePhoto();
		// Uses the same takePhoto guard as the on-screen button, but only for a Wi-Fi controller.
		if (controller.get() != null && controller.get() instanceof WifiCameraController) {
			takePhoto();
		}
	}

	@Override
	public void onNotifyChangeResolution() {
		// A resolution change stops any running recording.
		super.onNotifyChangeResolution();
		if (controller != null && controller.get() != null) {
			controller.get().stopRecording();
		}
	}

	@Override
	public void onNotifyLowPowerHeartbeat() {
		super.onNotifyLowPowerHeartbeat();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showLowPowerImg();
			}
		});
	}

	@Override
	public void onNotifyNormalHeartbeat() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissLowPowerImg();
			}
		});
		super.onNotifyNormalHeartbeat();
	}

	@Override
	public void onNotifyCameraDetached() {
		super.onNotifyCameraDetached();
		if (controller.get() != null) {
			controller.get().stopRecording();
			controller.get().stopPreview(null);
		}
	}

	//showLowPowerImg和dismissLowPowerImg 防止闪烁效果 这里加锁 防止多次执行
	private synchronized void showLowPowerImg() {
		// The low-power icon is shown and animated at most once per 1000 ms, which avoids a
		// flicker when heartbeats arrive quickly. lastLowPowerShowTime holds the time of the last
		// show; it starts at 0, so the first call always passes.
		if (imgLowPower != null && (System.currentTimeMillis() - lastLowPowerShowTime >= 1000)) {
			imgLowPower.setVisibility(View.VISIBLE);
			AnimationUtil.alpha(imgLowPower);
			lastLowPowerShowTime = System.currentTimeMillis();
		}
	}

	private long lastLowPowerShowTime = 0;

	/**
	 * Shares the lock with showLowPowerImg but does not reset lastLowPowerShowTime, so a show
	 * within 1000 ms of the previous show is still skipped after a dismiss.
	 */
	private synchronized void dismissLowPowerImg() {
		if (imgLowPower != null) {
			imgLowPower.setVisibility(View.GONE);
			imgLowPower.clearAnimation();
		}
	}

	/**
	 * Wires the debug views: the openStream button sends an open-stream command; each sent packet
	 * is logged and its hex is appended to tvSend on the UI thread; received packets only log
	 * their length.
	 */
	private void initDebugPanel() {
		TextView tvSend = findViewById(R.id.tv_send);
		Button openStream = findViewById(R.id.openStream);
		openStream.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UdpCommander.getInstance().openStream();
			}
		});
		UdpCommander.getInstance().setTestInterface(new UdpCommander.testInterface() {
			@Override
			public void onSend(final byte[] msg) {
				DDLog.e("发送数据：" + ParseUtil.byteToHexString(msg));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tvSend.append(ParseUtil.byteToHexString(msg));
					}
				});
			}

			@Override
			public void onRev(final byte[] bytes) {
				DDLog.e("收到数据：" + bytes.length);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		});
	}
}
