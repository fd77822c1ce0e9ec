/*
 * Runs a full-screen player that streams and controls one remote cloud phone, with a slide-in
 * drawer listing the user's other devices. onCreate reads the device, supplier keys and token from
 * the launching intent and builds a DeviceControl for the chosen key. It then connects from the
 * intent's connection JSON or fetches that JSON from the server. An empty address or a network
 * error starts a 20-second countdown that re-requests, and the player closes when the sixth round
 * expires. The SDK's result codes drive the screen: the success code reveals the video and
 * re-applies stored quality, virtual-key, clipboard and location settings, while disconnect codes
 * close the player. Picking another device in the drawer fetches its connection data and
 * relaunches this same activity with new extras.
 */
package io.flutter.plugins.baidu;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.velvanex.android.R;
import com.velvanex.android.jsq_project.Config;
import com.velvanex.android.jsq_project.MainActivity;
import com.google.gson.reflect.TypeToken;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.umeng.analytics.MobclickAgent;

import io.flutter.plugins.ClipboardAdapter;
import io.flutter.plugins.CloudPhonePlugin;
import io.flutter.plugins.upload.CloudStorageActivity;
import io.flutter.plugins.upload.LogoutMessage;
import io.flutter.plugins.util.BitmapUtils;
import io.flutter.plugins.util.ClickUtil;
import io.flutter.plugins.util.CommonHandler;
import io.flutter.plugins.util.Configs;
import io.flutter.plugins.util.DialogUtils;
import io.flutter.plugins.util.ScreenDataManager;
import io.flutter.plugins.view.ProFloatMenuView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.zendeza.ApiCallback;
import org.zendeza.CloudPhoneManager;
import org.zendeza.DeviceControl;
import org.zendeza.event.ControlEvent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Receives events from several sources: the on-screen nav buttons through onClick, the cloud phone
 * listener callbacks, handler messages and sensor readings. The listener is registered by
 * playSuccess, and only for some supplier keys. Only a few callbacks have bodies: the two
 * onPingUpdate overloads, onRequestPermission, the click, key and message handlers; the other
 * listener and sensor methods are empty. The fields mix connection state (supplier keys, token,
 * device codes), countdown retry state, and sidebar animation state that the collapse and expand
 * methods keep consistent with each other.
 */
public class GgyCloudPhoneActivity extends Activity implements CommonHandler.MessageHandler, View.OnClickListener, DeviceControl.CloudPhoneListener, SensorEventListener {
    private static final String MYTAG = "MYTAG";
    /**
     * Maps positions in the quality popup list to stored grade levels, in reverse. Position 0, the
     * first label, gives level 3, the smallest stream. Position 2 gives level 1, which
     * setSelectGradeLevel treats like any level other than 3 or 2: its largest stream. Reordering
     * the popup labels requires reordering this array with them.
     */
    private int[] quality = {
            3,
            2,
            1
    };
    private LinearLayout mLeft;
    /**
     * Stream presets passed to setVideoLevel as height, width and bit rate. Rates are written as
     * multiples of 1024, so the ordinary preset asks for 500 × 1024 = 512000, the HD preset
     * 2048000 and the highest 4096000. All three keep a 9:16 frame: 432×768, 576×1024 and
     * 720×1280.
     */
    private final int RATE_ORDINARY = 500 * 1024;
    private final int WIDTH_ORDINARY = 432;
    private final int HEIGHT_ORDINARY = 768;
    // 高清
    private final int RATE_HD = 2000 * 1024;
    private final int WIDTH_HD = 576;
    private final int HEIGHT_HD = 1024;
    // 超清
    private final int RATE_SD = 4000 * 1024;
    private final int WIDTH_SD = 720;
    private final int HEIGHT_SD = 1280;
    BasePopupView basePopupView;
    private LinearLayout mLlSelectRes, mLLShadow;
    private TextView tvLight;
    private FrameLayout mLoadingLL;
    private FrameLayout mVideoContainer;
    private RecyclerView mRecyclerView;
    private RecyclerView mRvMenu;
    private static final int MSG_REFRESH_LIST = 1;
    private static final int MSG_SHOW_NODATA = 3;
    private static final int MSG_SHOW_EMPTY_DATA = 4;
    private static final int MSG_UPDATE_GPS = 5;
    private static final int MSG_PLAY_SUCCESS = 6;
    /**
     * Retry bookkeeping for startCountdown. mCountDownCount counts expired rounds since the last
     * reset, and reconnectCloudPhone sets it back to 0. mCountDown is the length of one round in
     * milliseconds, 20000.
     */
    private int mCountDownCount = 0;
    private int mCountDown = 20 * 1000;

    private CommonHandler mHandler;
    private String mToken;
    private TextView mLoadingText;
    private ImageView mIvDeviceScreen;
    private LinearLayout mNavBar;
    private LinearLayout mNavBarRight;
    private ImageView mMenuBtn;
    private ProFloatMenuView mMenuView;
    private ImageView mHomeBtn;
    private ImageView mBackBtn;
    private TextView mTvPing;
    TextView tvClipboardCount;
    private ImageView mMenuBtnRight;
    private ImageView mHomeBtnRight;
    private ImageView mBackBtnRight;
    private TextView mTvDeviceName;
    private TextView mTvDeviceId;
    private ImageView mIvDeviceIcon;
    private LinearLayout mDrawerLayout;
    private String userId;
    private String mScreen;
    private String mDeviceInfo;
    /**
     * Controller for the remote phone, obtained in onCreate for mCurrentSupplierKey and set to
     * null in onDestroy right after stopGame. Code that can run after onDestroy must null-check it
     * before use.
     */
    DeviceControl mDeviceControl;
    /**
     * isPause records that onPause ran since the last resume. In the standby-off branch of
     * onResume, only a paused activity resumes the stream, so the first onResume after onCreate
     * does nothing there. isOpenUploadCloudStorageActivity is set when the upload screen opens and
     * stops onPause from clearing haveload.
     */
    private boolean isPause = false;
    private boolean isOpenUploadCloudStorageActivity = false;
    private boolean isStopGame = false;
    private HardwareManager mHardwareManager;
    private String grantControl;
    /**
     * Key that picks the DeviceControl implementation and decides the clipboard text format.
     * Naming used in these comments: the alias that connects with only a connectToken is the
     * token-only alias. The supplier key whose data carries controlList is the control-list key.
     * The remaining supplier key tested by name is the second key.
     */
    private String mCurrentSupplierKey;
    private boolean haveload = false;
    private String supplierCode;
    private String aliasSupplierCode;
    private int isAuthorizedOperate;
    /**
     * Time of the last back press that did not close the player. onKeyDown closes the player only
     * when the next back press comes within 3000 ms of this time.
     */
    private long mBackClickTime;
    private String mName;
    private String mId;
    private String code;
    private String mUser;
    private String mPwd;
    private String mIp;
    private String mPort;
    private String mIcon;
    private String mUphoneId;
    private static final String[] PERMISSION_CAMERA = {
            Manifest.permission.CAMERA
    };

    private static final String[] PERMISSION_MIC = {
            Manifest.permission.RECORD_AUDIO
    };

    public static final int REQUEST_CAMERA_CODE = 5;
    public static final int REQUEST_MIC_CODE = 6;
    private TextView mTvRes;
    /**
     * Main-thread handler for the loading fallback below. Each onResume removes any pending copy
     * before posting a new one 1500 ms out, so only the latest resume's timeout can fire.
     * playSuccess removes it once the stream is showing.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final Runnable mResumeLoadingFallback = new Runnable() {
        @Override
        public void run() {
            // Hides the overlay only if it is still visible, so a run after playSuccess has
            // already hidden it changes nothing.
            if (mLoadingLL != null && mLoadingLL.getVisibility() == View.VISIBLE) {
                mLoadingLL.setVisibility(View.GONE);
            }
        }
    };
    private Sensor lightSensor;
    private SensorManager sensorManager;
    private XPopup.Builder builder;
    /**
     * Request codes for startActivityForResult. The upload screen opened from the menu also uses
     * PICK_FILE_REQUEST. A RESULT_OK with data from that screen is therefore treated in
     * onActivityResult like a picked file and passed to sendFile.
     */
    private static final int PICK_FILE_REQUEST = 1;
    private static final int PICK_IMAGE_REQUEST = 2;
    /**
     * Full menu, in a fixed order that other methods index directly. changeClipboardState reads
     * index 3 (the clipboard mode switch) and index 4 (the clipboard list), and the standby toggle
     * reads size() - 2. The adapter holds only beans that are not hidden, but they are the same
     * objects, so a title or icon set through either list shows in both.
     */
    private List<MenuBean> mMenuBeans = new ArrayList<>();
    private MenuAdapter mMenuAdapter;
    /**
     * Sidebar gesture thresholds in raw pixels, not dp. An upward drag of more than 24 px
     * collapses the header. A downward pull of more than 48 px while the list is at its top arms
     * an expand that runs on release.
     */
    private static final int SIDEBAR_COLLAPSE_DISTANCE = 24;
    private static final int SIDEBAR_EXPAND_PULL_DISTANCE = 48;
    private LinearLayout leftHeader;
    private LinearLayout mDevicesPanel;
    private LinearLayout btnBackToTop;
    /**
     * Sidebar gesture and animation state. sideHeaderCollapsed is the target state, and
     * sidebarAnimating blocks new collapse or expand requests while the animator runs.
     * sideHeaderFullHeight caches the header's natural height so a partly collapsed header can be
     * scaled back to it. The back-to-top button's full width and end margin are captured once
     * after layout and scaled by the same progress value.
     */
    private float sideTouchDownY;
    private int sideListDragDy;
    private boolean sideHeaderExpandPending;
    private boolean sideHeaderCollapsed;
    private boolean sidebarAnimating;
    private int sideHeaderFullHeight;
    private int sideDevicesPanelExpandedMarginTop;
    private int backTopButtonFullWidth;
    private int backTopButtonFullMarginEnd;
    private ValueAnimator sidebarCollapseAnimator;
    private int originalLeftWidthPx;
    private long lastClickTime = 0;
    /**
     * searchHandler and searchRunnable hold the pending filter for the drawer's search box. Each
     * keystroke removes the previous runnable and posts a new one 300 ms out. lastClickTime, just
     * above, drops device-list taps that come within 1000 ms of the previous tap.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, so the feature and window flags
        // are set first. The flags turn the screen on, show the window over the lock screen, hide
        // the status bar and keep the display on while streaming.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Applies the sticky immersive flags from getSystemUiVisibility, so the system bars stay
        // hidden and return only briefly after an edge swipe.
        getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());

        setContentView(R.layout.activity_phone_running);
        Log.e("PDD", "onCreate => text " + ClipboardUtils.getText().toString().trim());
        // The player is driven entirely by the launching intent: connection JSON (may be absent),
        // supplier and alias keys, device name, id, cloud code, token and uphoneId.
        // aliasSupplierCode is dereferenced right away and in later branches, so the launcher is
        // expected to pass it, empty when the device has no alias. getDeviceInfo does this by
        // turning both null and the text null into an empty string.
        mDeviceInfo = getIntent().getStringExtra("deviceInfo");
        supplierCode = getIntent().getStringExtra("supplierCode");
        aliasSupplierCode = getIntent().getStringExtra("aliasSupplierCode");
        userId = getIntent().getStringExtra("userId");
        mIcon = getIntent().getStringExtra("icon");
        // Screen snapshot of the device, shown in the loading image by initView. It may be an http
        // URL or base64 image data.
        mScreen = ScreenDataManager.getInstance().getScreenData();
        mName = getIntent().getStringExtra("deviceName");
        mId = getIntent().getStringExtra("id");
        code = getIntent().getStringExtra("code");
        grantControl = getIntent().getStringExtra("grantControl");
        isAuthorizedOperate = getIntent().getIntExtra("isAuthorizedOperate", 0);
        mToken = getIntent().getStringExtra("token");
        mUphoneId = getIntent().getStringExtra("uphoneId");
        Log.e("PDD", "onCreate => aliasSupplierCode " + aliasSupplierCode);
        // When the alias equals either of the two keys tested here, the alias selects the
        // controller. Any other alias, including the empty one, falls back to the plain supplier
        // code.
        mCurrentSupplierKey = aliasSupplierCode.equals("baiduyun") || aliasSupplierCode.equals("baiduAPaas") ? aliasSupplierCode : supplierCode;
        mDeviceControl = CloudPhoneManager.getInstance(this).getDeviceControl(mDeviceInfo, mCurrentSupplierKey);
        Log.e("PDD", "onCreate => aliasSupplierCode " + mCurrentSupplierKey);
        // Routes the remote side's sampling requests. The camera and microphone sensor ids with
        // type 1 go through the permission flows. Every other id or type is handed to
        // mHardwareManager.
        mDeviceControl.registerSensorSamplerListener(new DeviceControl.SensorSamplerListener() {
            @Override
            public void onSensorSamper(int sensorId, int type) {
                Log.e("kkk", "onSensorSamper " + sensorId + ";" + type);
                // 212 摄像头，211 麦克风
                if (sensorId == 212 && type == 1) {
                    // Passes false, so this camera flow does not chain into the microphone
                    // request.
                    requestPermissionCamera(false, sensorId, type);
                } else if (sensorId == 211 && type == 1) {
                    requestPermissionMic(sensorId, type);
                } else {
                    mHardwareManager.registerHardwareState(sensorId, type);
                }
            }
        });
        initView();
        mHardwareManager = new HardwareManager(this);

        // Connects directly when the intent carried parsable connection JSON; this is how a device
        // switch from the drawer skips a second request. Empty or unparsable info falls back to
        // fetching it with an empty session id. The fallback also applies when
        // connectWithDeviceInfo itself throws a JSONException.
        if (!TextUtils.isEmpty(mDeviceInfo)) {
            try {
                connectWithDeviceInfo(new JSONObject(mDeviceInfo));
            } catch (JSONException e) {
                requestDeviceInfo("");
            }
        } else {
            requestDeviceInfo("");
        }
        // The drawer's device list loads alongside the connection and does not wait for
        // playSuccess.
        getAllDevices();
    }

    /**
     * Starts one 20 s round. It ticks every second, but the ticks are only logged. Each call
     * creates a new timer and stores it in countDownTimer. connectWithDeviceInfo, getDeviceInfo,
     * playSuccess and onDestroy cancel through that field.
     */
    private void startCountdown() {
        // 启动倒计时20秒
        countDownTimer = new CountDownTimer(mCountDown, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.e(MYTAG, "onTick");
            }

            // Trace from a count of 0: the expiries at counts 0 to 4 each raise the count and call
            // requestDeviceInfo. That is five retries, and the sixth expiry toasts and closes the
            // player. A device that never reports an address is therefore abandoned after six
            // rounds of countdown time. A retry that gets an address connects, and the timer is
            // cancelled along the way.
            @Override
            public void onFinish() {
                // 倒计时完成时执行的操作
                if (mCountDownCount >= 5) {
                    ToastUtils.showLong("设备连接异常,请稍后再试。");
                    finish();
                    return;
                }
                mCountDownCount++;
                Log.e(MYTAG, "mCountDownCount" + mCountDownCount);
                requestDeviceInfo("");
            }
        }.start();
    }

    private CountDownTimer countDownTimer;

    /**
     * Only the floating menu receives the ping here. The two-argument overload also writes it to
     * mTvPing.
     */
    @Override
    public void onPingUpdate(int ping) {
        if (mMenuView != null) {
            mMenuView.onPingChanged(ping);
        }
    }

    @Override
    public void onPingUpdate(int ping, int status) {
        // status is ignored. The label is the value with an ms suffix; for example, 42 becomes
        // 42ms.
        mTvPing.setText(ping + "ms");
        if (mMenuView != null) {
            mMenuView.onPingChanged(ping);
        }
    }

    @Override
    public void onRequestPermission(String permission) {
        Log.e("kkk", "onRequestPermission" + permission);
        Log.e("kkk", "onRequestPermission" + PermissionUtils.isGranted(Manifest.permission.CAMERA));
        Log.e("RRRRd", "onRequestPermission" + PermissionUtils.isGranted(Manifest.permission.CAMERA));
        // On devices whose Build.BRAND contains the tested vendor string, a stored denial
        // suppresses the prompt for good. The flag is written on any denial below, but only this
        // brand reads it.
        String phoneModel = Build.BRAND;
        Log.e("RRRRd", "phoneModel：" + phoneModel);
        if (phoneModel.contains("HUAWEI") && SPUtils.getInstance().getBoolean("hwisdeined", false)) {
            // 不弹窗
        } else if (!PermissionUtils.isGranted(Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            basePopupView = DialogUtils.showPermissionPopDialog(this, 6);
            PermissionUtils.permission(PermissionConstants.getPermissions(PermissionConstants.CAMERA))
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            mDeviceControl.pushRtc(true);
                            if (basePopupView != null) basePopupView.dismiss();
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever,
                                             List<String> permissionsDenied) {
                            ToastUtils.showLong("请开启摄像头权限!");
                            Log.e("kkk", "--->" + permissionsDeniedForever.size());
                            Log.e("RRRRd", "--->" + permissionsDeniedForever.size());
                            SPUtils.getInstance().put("hwisdeined", true);
                            if (basePopupView != null) basePopupView.dismiss();
                            requestPermissionMic(-1, -1);
                        }
                    })
                    .request();
        }
    }

    /**
     * Fetches fresh connection data for the cloud id in code and hands the data object to
     * connectWithDeviceInfo. Only the control-list key with an empty alias switches to the v2
     * path; every other combination keeps the pull-stream path, which the other branches also
     * assign. A 401 calls the Flutter logout channel and closes. Any other non-200 code shows the
     * server message and starts no countdown round, which ends a retry chain. A parse failure is
     * only logged.
     */
    private void requestDeviceInfo(String sessionId) {
        String path = "phone/connect/phone/yhPullStream";

        String url = Config.HOST + path;
        Log.e("yyy", "requestDeviceInfo supplierCode => " + supplierCode);
        Log.e("yyy", "requestDeviceInfo aliasSupplierCode => " + aliasSupplierCode);
        if (supplierCode.equals("baiduyun") && aliasSupplierCode.isEmpty()) {
            url = Config.HOST + "phone/connect/phone/v2";
        } else if (supplierCode.equals("ggyun") && aliasSupplierCode.equals("ggyun")) {
            url = Config.HOST + "phone/connect/phone/yhPullStream";
        } else if (supplierCode.equals("ggyun")) {
            url = Config.HOST + "phone/connect/phone/yhPullStream";
        }
        Log.e("PDD", "requestDeviceInfo 4" + url);
        RequestParams params = new RequestParams(url);
        Log.e(MYTAG, "122-- 111");
        // Authorization carries the raw token from the intent. reconnectCloudPhone and
        // getDeviceInfo send the same three headers, while getAllDevices sends only the first two.
        params.addHeader("Authorization", mToken);
        params.addHeader("platform", "android");
        params.addHeader("devicesId", Configs.ANDROID_ID);
        params.addQueryStringParameter("cloudId", code);
        params.addQueryStringParameter("sessionId", sessionId);
        Log.e(MYTAG, "122-- 111" + url);
        params.setAsJsonContent(true);
        x.http().get(params, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e(MYTAG, "requestDeviceInfo Callback " + params.toString() + " 11" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 401) {
                        MainActivity.Companion.getLogoutMethodChannel().invokeMethod("logout", result);
                        finish();
                        return;
                    }
                    if (jsonObject.getInt("code") != 200) {
                        ToastUtils.showLong(jsonObject.getString("msg"));
                        return;
                    }
                    JSONObject data = jsonObject.getJSONObject("data");
                    connectWithDeviceInfo(data);

                } catch (JSONException e) {
                    Log.e(MYTAG, "122-- 2222 JSONException" + e.toString());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e(MYTAG, "122-- 2233 onError");
                // A network failure waits out a retry round, as an empty address does.
                startCountdown();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                Log.e(MYTAG, "122-- 2244 onCancelled");
            }

            @Override
            public void onFinished() {
                Log.e(MYTAG, "122-- 2255 onFinished");
            }

            @Override
            public boolean onCache(String result) {
                return false;
            }
        });
    }

    /**
     * Picks the address and credential out of connection data and starts the stream, or starts a
     * countdown round when no address is present yet. The whole object is kept in mDeviceInfo and
     * passed on unchanged as deviceInfo. Three shapes are handled: the token-only alias, the
     * control-list key read from resultInfo.controlList, and everything else read from
     * resultInfo.connectUrl. Malformed JSON throws JSONException back to the caller, and onCreate
     * and requestDeviceInfo handle it differently.
     */
    private void connectWithDeviceInfo(JSONObject data) throws JSONException {
        mDeviceInfo = data.toString();
        // This local grantControl shadows the field and is only logged. The field keeps the value
        // it got from the intent or from reconnectCloudPhone.
        String grantControl = data.has("grantControl") ? JsonUtils.getString(data, "grantControl") : "CONTROL";
        Log.e(MYTAG, "122-- 2222ww data " + data.toString());
        String sessionId = "";
        // The token-only alias needs no address. It connects with an empty ip and the top-level
        // connectToken, which is empty when the key is absent.
        if (aliasSupplierCode.equals("baiduAPaas")) {
            String connectToken = data.has("connectToken") ? JsonUtils.getString(data, "connectToken") : "";
            connectDevice("", connectToken, mDeviceInfo);
            return;
        }

        String resultInfo = JsonUtils.getString(data, "resultInfo");
        String ip = "";

        // resultInfo is read as text and parsed as its own object. A value that is not JSON text
        // throws JSONException here.
        JSONObject resultInfoObject = new JSONObject(resultInfo);
        if (resultInfoObject.has("connectUrl")) {
            ip = JsonUtils.getString(resultInfoObject, "connectUrl");
        }
        String connectToken = resultInfoObject.has("connectToken") ? JsonUtils.getString(resultInfoObject, "connectToken") : "";
        // Connection data has arrived, so the running round is stopped before the address is
        // checked. If the address is still empty, a fresh 20 s round starts and the retry count
        // carries over.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        Log.e(MYTAG, "122-- 2222 grantControl " + grantControl);
        Log.e(MYTAG, "122-- 222211 connectUrl " + ip);
        // Example: a resultInfo with controlList[0].controlInfoList[0].controlIp = X and sessionId
        // = S connects to X with S as the session. An empty controlIp starts another round. An
        // empty controlList or controlInfoList array makes get(0) throw JSONException.
        if (supplierCode.equals("baiduyun") || aliasSupplierCode.equals("baiduyun")) {
            JSONArray controlList = resultInfoObject.getJSONArray("controlList");
            JSONObject controlListObject = new JSONObject(controlList.get(0).toString());
            JSONArray controlInfo = controlListObject.getJSONArray("controlInfoList");
            JSONObject controlInfoObject = new JSONObject(controlInfo.get(0).toString());
            String controlIp = "";
            if (controlInfoObject.has("controlIp")) {
                controlIp = JsonUtils.getString(controlInfoObject, "controlIp");
            }
            if (resultInfoObject.has("sessionId")) {
                sessionId = JsonUtils.getString(resultInfoObject, "sessionId");
            }

            // 判断ip是否为空
            if (TextUtils.isEmpty(controlIp)) {
                startCountdown();
            } else {
                connectDevice(controlIp, sessionId, mDeviceInfo);
            }
            return;
        }

        // For other suppliers, an empty connectUrl waits out another round. Otherwise connectToken
        // is passed in the session argument.
        if (TextUtils.isEmpty(ip)) {
            startCountdown();
        } else {
            connectDevice(ip, connectToken, mDeviceInfo);
        }
    }

    /**
     * Posts a JSON body to a fixed gateway address and only logs the reply or the error. It
     * changes no field or view.
     */
    private void requestDeviceList() {
        RequestParams params = new RequestParams("https://paas-api-gateway.example/api/ims/cloud/pod/page");
        params.addBodyParameter("", "");
        params.setAsJsonContent(true);
        x.http().post(params, new Callback.CacheCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("qqq", "ws/pod/podPage:  " + result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.e("qqq", "onError.  " + ex.getMessage());
            }

            @Override
            public boolean onCache(String result) {
                return false;
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Starts the stream into the play_container view and reacts to the SDK's integer result codes.
     * View work inside the callback is posted to the main thread. The empty string and userId are
     * the last two arguments after the address, session and connection JSON.
     */
    private void connectDevice(String ip, String session, String deviceInfo) {
        Log.e(MYTAG, "connectDevice ip: " + ip);
        Log.e(MYTAG, "connectDevice session: " + session);
        Log.e(MYTAG, "connectDevice deviceInfo: " + deviceInfo);
        Log.e(MYTAG, "isLogSwitch: " + LogUtils.getConfig().isLogSwitch());
        Log.e("PDD", "connectDevice");

        mDeviceControl.startCloudPhone(this, R.id.play_container, new ApiCallback<String>() {
            @Override
            public void onAPICallback(String param, int code) {
                Log.e(MYTAG, "回调" + code);
                Log.e(MYTAG, "回调s" + param);

                Log.e("PDD", "startCloudPhone " + code);
                // 10001 is handled as a successful connection. The timeout is set to -1, the same
                // value setNoOpsTimeout sends when standby is on, and the stored standby switch is
                // not consulted here. playSuccess then runs on the UI thread and re-applies the
                // other stored settings.
                if (code == 10001) {
                    Log.e(MYTAG, "连接成功");
                    mDeviceControl.setTimeout(-1);
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playSuccess();
                        }
                    });

                } else if (code == 10002 || code == 10022) {
                    // 10002 and 10022 end the session. A toast shows first. After 1000 ms the
                    // Flutter side is told of the disconnect and the activity closes.
                    Log.e(MYTAG, "设备已断开");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showLong("设备连接异常，请重新连接");
                        }
                    });
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CloudPhonePlugin.notifyCloudPhoneDisconnected();
                            finish();
                        }
                    }, 1000);
                } else if (code == 10003) {
                    // 10003 is only logged and leaves the screen as it is.
                    Log.e(MYTAG, "设备连接失败");


                } else if (code == 10004) {
                    // 10004 calls reConnectSServer and keeps the player open.
                    Log.e(MYTAG, "信令服务断开");
                    mDeviceControl.reConnectSServer();
                } else if (code == 10011) {
                    // 10011 closes the player with a toast. Unlike 10002, there is no delay and no
                    // Flutter notification.
                    Log.e(MYTAG, "您的云机因其他设备连接被中断连接");
                    ToastUtils.showLong("您的云机因其他设备连接被中断连接。");
                    finish();
                } else if (code == 10022) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showLong("session not found!");
                        }
                    });
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            requestDeviceInfo(session);
                        }
                    };
                    int delay = 3000; // 毫秒
                    timer.schedule(task, delay);
                } else if (code == 20001) {
                    // param is forwarded to onRequestPermission, which looks only at the camera,
                    // whatever param holds.
                    onRequestPermission(param);
                }
            }

            @Override
            public void onScreenChange(int screen) {
                // Applies only to controllers whose getPhoneType equals the tested type. Both bars
                // are hidden first. If virtual keys are enabled, screen 1 shows the right-hand bar
                // and any other value shows the bottom bar. checkVirtualBoard makes the same
                // choice from the device rotation instead of this value.
                if ("xyzjkz".equals(mDeviceControl.getPhoneType())) {
                    boolean isShowVirtual = SPUtils.getInstance().getBoolean("isShowVirtual", true);
                    mNavBar.setVisibility(View.GONE);
                    mNavBarRight.setVisibility(View.GONE);
                    if (isShowVirtual) {
                        if (1 == screen) {
                            mNavBarRight.setVisibility(View.VISIBLE);
                        } else {
                            mNavBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }, ip, session, deviceInfo, "", userId);
    }

    /**
     * Returns false as soon as one listed permission is not granted. An empty array returns true.
     */
    public static boolean isPermissionGranted(Activity activity, String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(activity,
                    permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the user's devices into the drawer list and wires the search box to the adapter's
     * filter. A non-200 reply or a JSON error returns before the adapter is set, and the error
     * callbacks do nothing. updateDeviceInfo calls this method again, so the list and its
     * listeners are rebuilt on every load.
     */
    private void getAllDevices() {
        RequestParams params = new RequestParams(Config.HOST + "userProduct/list");
        params.addHeader("Authorization", mToken);
        params.addHeader("platform", "android");
        params.addParameter("nameSort", 2);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") != 200) {

                        return;
                    }
                    String data = jsonObject.getString("data");
                    List<Device> list = GsonUtils.fromJson(data, new TypeToken<List<Device>>() {
                    }.getType());
                    Device curDevice = null;
                    // Moves the playing device to the top. Example: with mId = B and a server list
                    // A, B, C, the loop finds B and the list becomes B, A, C. If no code matches,
                    // the server order stays.
                    for (Device device : list) {
                        if (device.getCode().equals(mId)) {
                            curDevice = device;
                            break;
                        }
                    }
                    if (curDevice != null) {
                        list.remove(curDevice);
                        list.add(0, curDevice);
                    }
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(GgyCloudPhoneActivity.this));
                    DeviceAdapter adapter = new DeviceAdapter(list, mId);
                    adapter.setEmptyView(LayoutInflater.from(GgyCloudPhoneActivity.this).inflate(R.layout.layout_empty_search_result, null));
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(GgyCloudPhoneActivity.this));
                    mRecyclerView.setAdapter(adapter);
                    // Posted so it runs after the new rows are laid out. It re-applies the
                    // collapsed header state if the header is collapsed.
                    mRecyclerView.post(() -> updateSideScrollLayout(true));

                    // Two debounces stack. A tap within 1000 ms of the previous tap on this list
                    // is dropped before ClickUtil.validClick is asked.
                    adapter.setOnItemClickListener((clickedAdapter, view, position) -> {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastClickTime < 1000) {
                            return; // 如果两次点击之间的时间小于设定的阈值，认为是重复点击
                        }
                        lastClickTime = currentTime;

                        if (ClickUtil.validClick()) {
                            Device device = (Device) clickedAdapter.getItem(position);

                            Log.e(MYTAG, "device--- " + device.toString());
                            // For the control-list key, the shared connect-token config is fetched
                            // first, and its value becomes the second argument of getDeviceInfo;
                            // other suppliers pass an empty string. On the config call, a 401 logs
                            // out and closes, another code toasts the message, and a parse error
                            // is printed.
                            if (device.getSupplierCode().equals("baiduyun")) {
                                getConfig(new Callback.CommonCallback<String>() {
                                    @Override

                                    public void onSuccess(String result) {
                                        try {
                                            JSONObject configObject = new JSONObject(result);
                                            if (configObject.getInt("code") == 401) {
                                                MainActivity.Companion.getLogoutMethodChannel().invokeMethod("logout", result);
                                                finish();
                                                return;
                                            }
                                            if (configObject.getInt("code") != 200) {
                                                ToastUtils.showLong(configObject.getString("msg"));
                                                return;
                                            }
                                            String data = configObject.getJSONObject("data").getString("connect_token_shared_v2");
                                            getDeviceInfo(device, data);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable ex, boolean isOnCallback) {
                                    }

                                    @Override
                                    public void onCancelled(CancelledException cex) {
                                    }

                                    @Override
                                    public void onFinished() {
                                    }
                                });
                                return;
                            }
                            Log.e(MYTAG, "122--" + device.getSupplierCode());
                            getDeviceInfo(device, "");
                        }
                    });

                    etSearchDevice = findViewById(R.id.et_search_device);  // 初始化搜索框
                    ivClearSearch = findViewById(R.id.iv_clear_search);
                    tvSearchAction = findViewById(R.id.tv_search_action);

                    // The search button, the clear icon and the keyboard's search action all
                    // filter at once and hide the keyboard. Typing filters after the 300 ms
                    // debounce below. After each filter, the header state is re-applied once the
                    // rows settle.
                    tvSearchAction.setOnClickListener(v -> {
                        // 执行搜索操作
                        adapter.filter(etSearchDevice.getText().toString());
                        mRecyclerView.post(() -> updateSideScrollLayout(true));
                        hideSoftKeyboard();
                    });

                    ivClearSearch.setOnClickListener(v -> {
                        // 清除搜索框内容
                        etSearchDevice.setText("");
                        adapter.filter("");
                        mRecyclerView.post(() -> updateSideScrollLayout(true));
                        hideSoftKeyboard();
                    });

                    etSearchDevice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Focusing the search box or typing in it collapses the header.
                            // collapseSidebar ignores the call when the header is already
                            // collapsed or animating.
                            if (hasFocus) {
                                collapseSideHeader();
                            }
                        }
                    });

                    etSearchDevice.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            collapseSideHeader();
                            ivClearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

                            // Debounce example: typing a, then b 100 ms later, posts a runnable
                            // for a, removes it on b and posts a new one. The filter then runs
                            // once, about 300 ms after b, with ab. The text is read when the
                            // runnable runs, not when it is posted.
                            if (searchRunnable != null) {
                                searchHandler.removeCallbacks(searchRunnable);
                            }

                            searchRunnable = () -> {
                                String searchText = s.toString();
                                adapter.filter(searchText);
                                mRecyclerView.post(() -> updateSideScrollLayout(true));
                            };

                            searchHandler.postDelayed(searchRunnable, 300);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    // 添加 Enter 键监听
                    etSearchDevice.setOnEditorActionListener((v, actionId, event) -> {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // 执行搜索操作
                            adapter.filter(etSearchDevice.getText().toString());
                            mRecyclerView.post(() -> updateSideScrollLayout(true));
                            hideSoftKeyboard();
                            return true;
                        }
                        return false;
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }
    private EditText etSearchDevice;
    private ImageView ivClearSearch;
    private  TextView tvSearchAction;


    /**
     * Does nothing when no view has focus, because the keyboard is hidden through the focused
     * view's window token.
     */
    private void hideSoftKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Fetches the public config entry for the shared connect-token key. The caller reads
     * data.connect_token_shared_v2 from the reply. Returns the request's Cancelable.
     */
    private Callback.Cancelable getConfig(Callback.CommonCallback<String> commonCallback) {
        RequestParams params = new RequestParams(Config.HOST + "public/get/config");
        params.addHeader("Authorization", mToken);
        params.addQueryStringParameter("key", "connect_token_shared_v2");
        return x.http().get(params, commonCallback);
    }

    /**
     * Binds views, prepares the sidebar's collapse geometry, builds the bottom menu, and hooks up
     * the nav bars, the drawer shadow and the quality picker. It runs in onCreate before any
     * connection, so name, id, icon and screen snapshot come from the intent while the loading
     * overlay is showing.
     */
    private void initView() {
        mMenuView = findViewById(R.id.float_menu);
        mLoadingLL = findViewById(R.id.loading_ll);
        mVideoContainer = findViewById(R.id.play_container);
        mDrawerLayout = findViewById(R.id.drawerLayout);
        mMenuView.setDrawerLayout(mDrawerLayout);

        leftHeader = findViewById(R.id.left_header);
        mLeft = findViewById(R.id.left);
        btnBackToTop = findViewById(R.id.btn_back_to_top);
        mDevicesPanel = findViewById(R.id.ll_devices);
        // The panel's top margin from the layout is taken as its expanded value.
        // applySidebarCollapseProgress scales it toward 0 as the header collapses.
        if (mDevicesPanel != null) {
            ViewGroup.MarginLayoutParams panelParams =
                    (ViewGroup.MarginLayoutParams) mDevicesPanel.getLayoutParams();
            sideDevicesPanelExpandedMarginTop = panelParams.topMargin;
        }
        // Measured in a post because the width is known only after the first layout pass; until
        // this runs, updateBackTopButton returns early. The call with 0 then shrinks the button to
        // zero width and makes it invisible while the header is expanded.
        btnBackToTop.post(() -> {
            backTopButtonFullWidth = btnBackToTop.getMeasuredWidth();
            ViewGroup.MarginLayoutParams buttonParams =
                    (ViewGroup.MarginLayoutParams) btnBackToTop.getLayoutParams();
            backTopButtonFullMarginEnd = buttonParams.getMarginEnd();
            updateBackTopButton(0f);
        });
        // Keeps sideHeaderFullHeight current from real layouts, but only while the header is
        // expanded and idle. The shrinking heights during a collapse never replace the full
        // height.
        leftHeader.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (!sideHeaderCollapsed && !sidebarAnimating && bottom - top > 0) {
                sideHeaderFullHeight = bottom - top;
            }
        });
        // The drawer starts shifted one screen width to the left, off screen, and the shadow tap
        // slides it back there. The raised Z keeps the drawer and its left panel drawn above
        // sibling views.
        mDrawerLayout.setTranslationX(-getScreenWidth());
        mDrawerLayout.setZ(10000);
        mLeft.setZ(10000);
        // 283 dp converted to pixels for this display. At a density of 3.0 that is 849 px.
        originalLeftWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 283, getResources().getDisplayMetrics());

        tvLight = findViewById(R.id.tv_light);
        mLLShadow = findViewById(R.id.llShadow);
        mLlSelectRes = findViewById(R.id.llSelectRes);
        mTvRes = findViewById(R.id.tvRes);


        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        btnBackToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandSidebar(true);
            }
        });
        mRvMenu = findViewById(R.id.rvMenu);
        mRvMenu.setLayoutManager(new GridLayoutManager(this, 3));
        // The click switch dispatches on the type numbers, while changeClipboardState and the
        // standby toggle rely on the list index, so the add order matters. The clipboard list
        // (type 4) starts hidden, and changeClipboardState shows it when the enhanced clipboard is
        // on.
        mMenuBeans.add(new MenuBean("上传", R.drawable.i3, 0, false));
        mMenuBeans.add(new MenuBean("重启", R.drawable.i8, 1, false));

        boolean isShowVirtual = SPUtils.getInstance().getBoolean("isShowVirtual", true);
        Log.e(MYTAG, "isShowVirtual--- " + isShowVirtual);
        // The virtual-key item is labelled with the action a tap would perform. It offers hide
        // when the keys are shown (the default) and show otherwise.
        mMenuBeans.add(new MenuBean(isShowVirtual ? "隐藏虚拟键" : "显示虚拟键", isShowVirtual ? R.drawable.i18 : R.drawable.i17, 2, false));
        mMenuBeans.add(new MenuBean("增强剪切板", R.drawable.switch_c, 3, false));
        mMenuBeans.add(new MenuBean("剪切板", R.drawable.i9, 4, true));
        boolean isKeepState = SPUtils.getInstance().getBoolean("stayOnStandby", true);
        mMenuBeans.add(new MenuBean("保持待机", isKeepState ? R.drawable.switch_o : R.drawable.switch_c, 7, false));
        mMenuBeans.add(new MenuBean("退出", R.drawable.i5, 6, false));

        // Only visible beans reach the adapter, so adapter positions drift from mMenuBeans indices
        // once a bean is hidden. For that reason the click handler reads the bean's type instead
        // of using the position.
        List<MenuBean> menuBeans = new ArrayList<>();
        for (MenuBean bean : mMenuBeans) {
            if (!bean.getHide()) {
                menuBeans.add(bean);
            }
        }
        mMenuAdapter = new MenuAdapter(menuBeans);
        mRvMenu.setAdapter(mMenuAdapter);

        // Needs mMenuAdapter to exist, because it replaces the adapter's list. It also applies the
        // stored clipboard mode to the switch icon and title.
        changeClipboardState();

        mMenuAdapter.notifyDataSetChanged();

        mMenuAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                MenuBean item = (MenuBean) adapter.getData().get(position);
                switch (item.getType()) {
                    case 0:
                        // 上传的操作
                        Bundle bundle = new Bundle();
                        // 要传递的参数
                        bundle.putString("token", mToken);
                        bundle.putString("codes", code);

                        // The upload screen gets the token and the cloud code. The flag set next
                        // keeps onPause, which runs as that screen opens, from clearing haveload.
                        Intent intent = new Intent(GgyCloudPhoneActivity.this, CloudStorageActivity.class)
                                .putExtras(bundle);
                        isOpenUploadCloudStorageActivity = true;
                        startActivityForResult(intent, PICK_FILE_REQUEST);
                        break;
                    case 1:
                        new XPopup.Builder(GgyCloudPhoneActivity.this).asCustom(new RestartCustomPopup(GgyCloudPhoneActivity.this, new RestartCustomPopup.OnRestartClickListener() {
                            @Override
                            public void onRestart() {
                                reset();
                            }
                        })).show();
                        break;
                    case 2:
                        // 显示/隐藏虚拟键 hide_virtual_keys
                        boolean isShowVirtual = SPUtils.getInstance().getBoolean("isShowVirtual", true);
                        // Flips the stored switch and relabels this bean in place. The adapter
                        // holds the same object, so notifyDataSetChanged shows the new label. The
                        // analytics value is_hidden is 1 when the keys were visible before the
                        // tap, that is, when this tap hides them.
                        if (isShowVirtual) {
                            SPUtils.getInstance().put("isShowVirtual", false);
                            item.setTitle("显示虚拟键");
                            item.setIcon(R.drawable.i17);
                        } else {
                            SPUtils.getInstance().put("isShowVirtual", true);
                            item.setTitle("隐藏虚拟键");
                            item.setIcon(R.drawable.i18);
                        }
                        Map<String, Object> hide_virtual_keys = new HashMap<>();
                        hide_virtual_keys.put("is_hidden", isShowVirtual ? "1" : "0");
                        MobclickAgent.onEventObject(getApplicationContext(), "hide_virtual_keys", hide_virtual_keys);
                        adapter.notifyDataSetChanged();
                        checkVirtualBoard();
                        break;
                    case 3:
                        // The choice is confirmed in a popup, and only a confirm writes
                        // openClipboard and rebuilds the menu. The analytics event is sent when
                        // the popup opens, with is_enabled set to the state a confirm would
                        // produce.
                        boolean isOpenClipboard = SPUtils.getInstance().getBoolean("openClipboard", false);
                        if (isOpenClipboard) {
                            new XPopup.Builder(GgyCloudPhoneActivity.this).asConfirm("", "还原剪贴板后，长按内容可直接粘贴到输入框\n", new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    SPUtils.getInstance().put("openClipboard", false);
                                    changeClipboardState();
                                }
                            }).setCancelText("取消").setConfirmText("还原").show();
                        } else {
                            new XPopup.Builder(GgyCloudPhoneActivity.this).asConfirm("", "增强后可粘贴内容增加至10个需手动复制\n", new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    SPUtils.getInstance().put("openClipboard", true);
                                    changeClipboardState();
                                }
                            }).setCancelText("取消").setConfirmText("增强").show();
                        }
                        Map<String, Object> enhance_clipboard = new HashMap<>();
                        enhance_clipboard.put("is_enabled", isOpenClipboard ? "0" : "1");
                        MobclickAgent.onEventObject(getApplicationContext(), "enhance_clipboard", enhance_clipboard);
                        break;
                    case 4:
                        // Refreshes mTexts from storage and the current system clipboard before
                        // the dialog reads it.
                        getClipboardContent();
                        showClipboardDialog();
                        break;
                    case 5:
                        PermissionUtils.permission(PermissionConstants.getPermissions(PermissionConstants.LOCATION))
                                .callback(new PermissionUtils.FullCallback() {
                                    @Override
                                    public void onGranted(List<String> permissionsGranted) {
                                    }

                                    @Override
                                    public void onDenied(List<String> permissionsDeniedForever,
                                                         List<String> permissionsDenied) {
                                    }
                                })
                                .request();
                        break;

                    case 6:
                        // With remind_flag stored, exit skips the popup and closes directly.
                        // Otherwise the custom popup is shown and this handler does not finish the
                        // activity itself.
                        boolean remindFlag = SPUtils.getInstance().getBoolean("remind_flag", false);
                        Map<String, Object> cloud_phone_type = new HashMap<>();
                        cloud_phone_type.put("cloud_phone_type", mTvDeviceName.getText().toString());
                        cloud_phone_type.put("cloud_phone_type_id", mTvDeviceId.getText().toString());
                        MobclickAgent.onEventObject(getApplicationContext(), "exit_cloud_phone", cloud_phone_type);
                        if (remindFlag) {
                            finish();
                        } else {
                            Map<String, Object> click_exit_cloud_phone_popup_no_reminder = new HashMap<>();
                            click_exit_cloud_phone_popup_no_reminder.put("click_exit_cloud_phone_popup_no_reminder", "true");
                            MobclickAgent.onEventObject(getApplicationContext(), "click_exit_cloud_phone_popup_no_reminder", click_exit_cloud_phone_popup_no_reminder);

                            new XPopup.Builder(GgyCloudPhoneActivity.this).asCustom(new CustomPopup(GgyCloudPhoneActivity.this)).show();
                        }
                        break;
                    case 7:
                        // A tap rejected by ClickUtil.validClick(3000) changes nothing. Otherwise
                        // the stored stayOnStandby flips, and the bean at size() - 2 gets the
                        // matching switch icon. setNoOpsTimeout then sends -1 when standby turns
                        // on and 300 when it turns off.
                        if (!ClickUtil.validClick(3000)) {
                            return;
                        }
                        boolean isKeepState = SPUtils.getInstance().getBoolean("stayOnStandby", true);// 点击前是开启状态
                        boolean newState = !isKeepState;

                        // 切换前获取状态
                        Map<String, Object> keep_standby = new HashMap<>();
                        keep_standby.put("is_enabled", isKeepState ? "0" : "1");
                        MobclickAgent.onEventObject(getApplicationContext(), "keep_standby", keep_standby);

                        SPUtils.getInstance().put("stayOnStandby", newState);
                        mMenuBeans.get(mMenuBeans.size() - 2).setIcon(isKeepState ? R.drawable.switch_c : R.drawable.switch_o);
                        mMenuAdapter.notifyDataSetChanged();

                        setNoOpsTimeout(newState);
                        break;
                    case 8:
                        showAgentSettingDialog();
                        break;
                    case 9:
                        boolean isOpenLight = SPUtils.getInstance().getBoolean("openLight", true);
                        newState = !isOpenLight;
                        tvLight.setVisibility(isOpenLight ? View.GONE : View.VISIBLE);
                        SPUtils.getInstance().put("openLight", newState);
                        mMenuBeans.get(mMenuBeans.size() - 2).setIcon(isOpenLight ? R.drawable.switch_c : R.drawable.switch_o);
                        mMenuAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        mRecyclerView = findViewById(R.id.recyclerView);
        mLoadingLL = findViewById(R.id.loading_ll);
        mMenuView = findViewById(R.id.float_menu);
        mLoadingText = findViewById(R.id.loading_txt);
        mIvDeviceScreen = findViewById(R.id.loading_img);
        mVideoContainer = findViewById(R.id.play_container);

        //虚拟导航按键
        mNavBar = findViewById(R.id.nav_bar);
        mMenuBtn = findViewById(R.id.ic_menu);
        mHomeBtn = findViewById(R.id.ic_home);
        mBackBtn = findViewById(R.id.ic_back);
        mMenuBtn.setOnClickListener(this);
        mHomeBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mTvPing = findViewById(R.id.tvPing);

        //右侧虚拟按键
        mNavBarRight = findViewById(R.id.nav_bar_right);
        mMenuBtnRight = findViewById(R.id.ic_menu_right);
        mHomeBtnRight = findViewById(R.id.ic_home_right);
        mBackBtnRight = findViewById(R.id.ic_back_right);
        mMenuBtnRight.setOnClickListener(this);
        mHomeBtnRight.setOnClickListener(this);
        mBackBtnRight.setOnClickListener(this);

        mDrawerLayout = findViewById(R.id.drawerLayout);
        mLeft = findViewById(R.id.left);
        mDrawerLayout.setTranslationX(-getScreenWidth());
        mDrawerLayout.setZ(10000);
        mLeft.setZ(10000);
        mLLShadow = findViewById(R.id.llShadow);
        // Tapping the shadow hides the keyboard and slides the drawer back off screen over 500 ms.
        mLLShadow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                ObjectAnimator animator = ObjectAnimator.ofFloat(mDrawerLayout, "translationX", -getScreenWidth());
                animator.setDuration(500);
                animator.start();
            }
        });

        // 左侧设备图标、名称和ID
        mTvDeviceName = findViewById(R.id.tvDeviceName);
        mTvDeviceName.setText(mName);
        mTvDeviceId = findViewById(R.id.tvDeviceId);
        // Labels start from the intent's name and id. The exit item and setSelectGradeLevel later
        // send these label texts as analytics values.
        mTvDeviceId.setText("ID:" + mId);
        mIvDeviceIcon = findViewById(R.id.ivDeviceIcon);
        Glide.with(this).load(mIcon).into(mIvDeviceIcon);

        // A snapshot starting with http is loaded as a URL; anything else is decoded as base64
        // into a bitmap. A null snapshot leaves the layout's image as it is.
        if (mScreen != null) {
            if (mScreen.startsWith("http")) {
                Glide.with(this).load(mScreen).into(mIvDeviceScreen);
            } else {
                Bitmap base64ToBitmap = BitmapUtils.base64ToBitmap(mScreen);
                Glide.with(this).asBitmap().load(base64ToBitmap).into(mIvDeviceScreen);
            }
        }
        mLlSelectRes = findViewById(R.id.llSelectRes);
        mLlSelectRes.setOnClickListener(this);
        mTvRes = findViewById(R.id.tvRes);
        // The quality popup is anchored to the selector, and a pick at position p stores and
        // applies quality[p]. The lambda set next replaces the setOnClickListener(this) above, so
        // onClick never receives this view.
        builder = new XPopup.Builder(this).watchView(mLlSelectRes);
        mLlSelectRes.setOnClickListener(view ->
                builder
                        .asAttachList(new String[]{"标清", "高清", "超清"}, null,
                                (position, text) -> setSelectGradeLevel(quality[position])
                        )
                        .show()
        );

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        setupSideListScrollBehavior();
    }

    /**
     * Two paths collapse the header. The raw touch listener reacts to finger movement even when
     * the list cannot scroll, and the scroll listener adds up drag scroll distance. The header
     * expands again through the touch path or the back-to-top button.
     */
    private void setupSideListScrollBehavior() {
        if (mRecyclerView == null) {
            return;
        }
        // Returns false in every case, so the RecyclerView still gets the events and scrolls
        // normally. deltaY is positive when the finger has moved up. Example: down at y 800 and a
        // move to 770 gives 30 > 24, which collapses. When collapsed and at the top, down at 500
        // and a move to 560 gives 60 > 48, which arms an expand that runs on release.
        mRecyclerView.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    sideTouchDownY = event.getRawY();
                    sideHeaderExpandPending = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (sidebarAnimating) {
                        break;
                    }
                    float deltaY = sideTouchDownY - event.getRawY();
                    if (!sideHeaderCollapsed && deltaY > SIDEBAR_COLLAPSE_DISTANCE) {
                        collapseSidebar(true);
                    } else if (sideHeaderCollapsed) {
                        sideHeaderExpandPending = !mRecyclerView.canScrollVertically(-1)
                                && -deltaY > SIDEBAR_EXPAND_PULL_DISTANCE;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (sideHeaderExpandPending) {
                        sideHeaderExpandPending = false;
                        // The check is repeated inside the post. The header must still be
                        // collapsed and the list still at its top when the post runs.
                        view.post(() -> {
                            if (sideHeaderCollapsed && !mRecyclerView.canScrollVertically(-1)) {
                                expandSidebar(true);
                            }
                        });
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    sideHeaderExpandPending = false;
                    break;
            }
            return false;
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The drag distance restarts with each new drag, so small scrolls from separate
                // drags never add up to a collapse.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    sideListDragDy = 0;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Counts only downward content scrolls (dy > 0) made while the finger is dragging,
                // so fling and programmatic scrolls never collapse the header. Example: steps of
                // 10, 10 and 6 px within one drag sum to 26 > 24 and collapse it.
                if (sidebarAnimating || dy <= 0 || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                    return;
                }
                if (!sideHeaderCollapsed) {
                    sideListDragDy += dy;
                    if (sideListDragDy > SIDEBAR_COLLAPSE_DISTANCE) {
                        collapseSidebar(true);
                    }
                }
            }
        });
    }

    private void collapseSideHeader() {
        collapseSidebar(true);
    }

    /**
     * Takes the current header height as the full height before flipping the state, so the
     * animation scales from what is on screen. Calls made while the header is collapsed or
     * animating are ignored. Without that guard, the touch and scroll listeners would restart the
     * animation on every move event.
     */
    private void collapseSidebar(boolean animated) {
        if (leftHeader == null || sideHeaderCollapsed || sidebarAnimating) {
            return;
        }
        if (leftHeader.getHeight() > 0) {
            sideHeaderFullHeight = leftHeader.getHeight();
        }
        sideHeaderCollapsed = true;
        updateSidebarCollapsedState(animated);
    }

    /**
     * Clears the state first and stops any list fling before the header grows back. The call is
     * ignored while the header is expanded or animating.
     */
    private void expandSidebar(boolean animated) {
        if (leftHeader == null || !sideHeaderCollapsed || sidebarAnimating) {
            return;
        }
        sideHeaderCollapsed = false;
        if (mRecyclerView != null) {
            mRecyclerView.stopScroll();
        }
        updateSidebarCollapsedState(animated);
    }

    /**
     * Returns the cached height when there is one. Otherwise it measures the header at an exact
     * width, taken from the header or, if that is not laid out yet, from mLeft, with unlimited
     * height. Returns 0 when neither view has a width, and updateSidebarCollapsedState then
     * returns without touching the views.
     */
    private int measureExpandedHeaderHeight() {
        if (sideHeaderFullHeight > 0) {
            return sideHeaderFullHeight;
        }
        if (leftHeader == null) {
            return 0;
        }
        int width = leftHeader.getWidth();
        if (width <= 0 && mLeft != null) {
            width = mLeft.getWidth();
        }
        if (width <= 0) {
            return 0;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        leftHeader.measure(widthSpec, heightSpec);
        return leftHeader.getMeasuredHeight();
    }

    /**
     * Progress runs from 0 (fully expanded) to 1 (fully collapsed). Example: expandedHeight 300 at
     * progress 0.25 gives a 225 px header lifted by 75 px at alpha 0.75. The panel margin is at
     * 75% of its expanded value and the back-to-top button at a quarter of its width.
     */
    private void applySidebarCollapseProgress(float progress, int expandedHeight) {
        if (leftHeader == null || mDevicesPanel == null) {
            return;
        }
        ViewGroup.LayoutParams headerParams = leftHeader.getLayoutParams();
        headerParams.height = Math.max(0, Math.round(expandedHeight * (1f - progress)));
        leftHeader.setLayoutParams(headerParams);
        leftHeader.setTranslationY(-expandedHeight * progress);
        leftHeader.setAlpha(1f - progress);
        ViewGroup.MarginLayoutParams panelParams = (ViewGroup.MarginLayoutParams) mDevicesPanel.getLayoutParams();
        panelParams.topMargin = Math.round(sideDevicesPanelExpandedMarginTop * (1f - progress));
        mDevicesPanel.setLayoutParams(panelParams);
        updateBackTopButton(progress);
    }

    private void updateSidebarCollapsedState(boolean animated) {
        if (leftHeader == null) {
            return;
        }
        // Takes the larger of the current height and the expected full height, so a header caught
        // midway is not mistaken for a full one.
        int expandedHeight = Math.max(leftHeader.getHeight(), measureExpandedHeaderHeight());
        if (expandedHeight <= 0) {
            return;
        }
        if (sidebarCollapseAnimator != null) {
            sidebarCollapseAnimator.cancel();
            sidebarCollapseAnimator = null;
        }
        leftHeader.setVisibility(View.VISIBLE);
        // The animation starts from the header's current size, not from the end of the opposite
        // state. Example with a full height of 300: collapsing from 300 starts at 0, expanding a
        // header of height 0 starts at 1, and expanding one that is 120 px tall starts at 0.6.
        float start = sideHeaderCollapsed
                ? (leftHeader.getHeight() >= expandedHeight
                ? 0f
                : 1f - leftHeader.getHeight() * 1f / expandedHeight)
                : (leftHeader.getHeight() <= 0 ? 1f : 1f - leftHeader.getHeight() * 1f / expandedHeight);
        float end = sideHeaderCollapsed ? 1f : 0f;
        // Non-animated changes jump straight to the end state and finish at once.
        if (!animated) {
            applySidebarCollapseProgress(end, expandedHeight);
            finishSidebarCollapseAnimation();
            return;
        }
        // The animation lasts 320 ms on a decelerating curve. sidebarAnimating stays true until
        // the end callback. A cancel only clears the flag and leaves the views at the cancelled
        // progress, and the next start value picks that up.
        sidebarAnimating = true;
        sidebarCollapseAnimator = ValueAnimator.ofFloat(start, end);
        sidebarCollapseAnimator.setDuration(320);
        sidebarCollapseAnimator.setInterpolator(new PathInterpolator(0.22f, 1f, 0.36f, 1f));
        sidebarCollapseAnimator.addUpdateListener(animation ->
                applySidebarCollapseProgress((float) animation.getAnimatedValue(), expandedHeight));
        sidebarCollapseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishSidebarCollapseAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                sidebarAnimating = false;
            }
        });
        sidebarCollapseAnimator.start();
    }

    /**
     * Settles the final layout. In both states the height returns to WRAP_CONTENT, so the next
     * layout reports the natural height. The collapsed header is GONE and takes no space, and
     * alpha is restored only when the header is expanded.
     */
    private void finishSidebarCollapseAnimation() {
        sidebarAnimating = false;
        sidebarCollapseAnimator = null;
        if (leftHeader == null) {
            return;
        }
        if (sideHeaderCollapsed) {
            leftHeader.setVisibility(View.GONE);
            leftHeader.setTranslationY(0f);
            ViewGroup.LayoutParams params = leftHeader.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            leftHeader.setLayoutParams(params);
            updateBackTopButton(1f);
        } else {
            leftHeader.setVisibility(View.VISIBLE);
            leftHeader.setTranslationY(0f);
            leftHeader.setAlpha(1f);
            ViewGroup.LayoutParams params = leftHeader.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            leftHeader.setLayoutParams(params);
            updateBackTopButton(0f);
        }
    }

    /**
     * Scales the button with collapse progress, clamped to 0..1, and skips the layout request when
     * nothing changed. Example: a full width of 120 px and an end margin of 16 px at progress 0.5
     * give width 60 and margin 8. Before the first measurement (full width 0), it does nothing.
     */
    private void updateBackTopButton(float progress) {
        if (backTopButtonFullWidth <= 0 || btnBackToTop == null) {
            return;
        }
        float clamped = Math.max(0f, Math.min(1f, progress));
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) btnBackToTop.getLayoutParams();
        int width = Math.round(backTopButtonFullWidth * clamped);
        int marginEnd = Math.round(backTopButtonFullMarginEnd * clamped);
        if (params.width != width || params.getMarginEnd() != marginEnd) {
            params.width = width;
            params.setMarginEnd(marginEnd);
            btnBackToTop.setLayoutParams(params);
        }
        btnBackToTop.setAlpha(clamped);
        btnBackToTop.setVisibility(clamped == 0f ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Called after the list is filtered or reloaded and after a configuration change. With
     * preserveTopVisible set and the header collapsed, it jumps straight to progress 1 using the
     * cached height, floored at 1.
     */
    private void updateSideScrollLayout(boolean preserveTopVisible) {
        if (leftHeader == null) {
            return;
        }
        if (!sideHeaderCollapsed && !sidebarAnimating && leftHeader.getHeight() > 0) {
            sideHeaderFullHeight = leftHeader.getHeight();
        }
        if (preserveTopVisible && sideHeaderCollapsed) {
            applySidebarCollapseProgress(1f, Math.max(sideHeaderFullHeight, 1));
            finishSidebarCollapseAnimation();
        }
    }

    /**
     * Shows another device's name, code and icon in the drawer header and reloads the list.
     */
    private void updateDeviceInfo(Device device) {
        mTvDeviceName.setText(device.getName());
        mTvDeviceId.setText("ID:" + device.getCode());
        Glide.with(this).load(device.getIcon()).into(mIvDeviceIcon);
        getAllDevices();
    }

    /**
     * Standby on maps to -1 and standby off to 300. The value is passed unchanged to setTimeout.
     */
    private void setNoOpsTimeout(boolean stayOnStandby) {
        int timeout = 300;
        if (stayOnStandby) {
            timeout = -1;
        }
        mDeviceControl.setTimeout(timeout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("yyy", "onNewIntent => ");
    }

    /**
     * On every trip to the background, calls enableAVTrans(false) and pause() on the controller
     * and unregisters the sensor listener. haveload is cleared only when standby is off and the
     * upload screen was not opened from the menu.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.e(MYTAG, "onSuccess---onPause ");
        isPause = true;

        boolean isStandby = SPUtils.getInstance().getBoolean("stayOnStandby", true);
        Log.e("yyy", "stayOnStandby => " + isStandby);
        if (!isStandby && !isOpenUploadCloudStorageActivity) {
            haveload = false;
        }
        if (mDeviceControl != null) {
            mDeviceControl.enableAVTrans(false);
            mDeviceControl.pause();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * With standby on, every resume, including the first after onCreate, shows a reconnect
     * message, arms the 1.5 s fallback that hides it, and resumes the stream. With standby off,
     * only a resume that follows onPause does this; the first onResume leaves the overlay to the
     * connection flow.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 注册传感器监听器
        if (lightSensor != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Log.e(MYTAG, "onSuccess---onResume ");

        boolean stayOnStandby = SPUtils.getInstance().getBoolean("stayOnStandby", true);
        Log.e("kkk", "stayOnStandby onResume  333 => " + stayOnStandby);
        if (!stayOnStandby) {
            if (isPause) {
                if (mLoadingLL != null) mLoadingLL.setVisibility(View.VISIBLE);
                if (mLoadingText != null) mLoadingText.setText("正在恢复云机画面...");
                mUiHandler.removeCallbacks(mResumeLoadingFallback);
                // 1.5 秒后兜底隐藏 loading
                mUiHandler.postDelayed(mResumeLoadingFallback, 1500L);
                if (mDeviceControl != null) {
                    mDeviceControl.enableAVTrans(true);
                    mDeviceControl.resume();
                }
                isPause = false;
                if (isStopGame) {
                    isStopGame = false;

                    new XPopup.Builder(this)
                            .asCustom(new ReconnectPopup(this).setSureListener(new SureListener() {
                                @Override
                                public void onSure() {
                                    reconnectCloudPhone();
                                }

                                @Override
                                public void onCancel() {
                                    finish();
                                }
                            }))
                            .show();

                }
            }
        } else {
            if (mLoadingLL != null) mLoadingLL.setVisibility(View.VISIBLE);
            if (mLoadingText != null) mLoadingText.setText("重新连接中...");
            mUiHandler.removeCallbacks(mResumeLoadingFallback);
            mUiHandler.postDelayed(mResumeLoadingFallback, 1500L);
            if (mDeviceControl != null) {
                mDeviceControl.enableAVTrans(true);
                mDeviceControl.resume();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs from the decor view's queue after onRestart returns. With the enhanced clipboard
        // off, any text on the local clipboard is moved to the remote phone: the local clipboard
        // is emptied and the text is sent. For the token-only alias, every NUL is removed and one
        // is appended; for example, a\0b becomes ab\0.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                boolean isOpenClipboard = SPUtils.getInstance().getBoolean("openClipboard");
                if (!isOpenClipboard) {
                    String text = ClipboardUtils.getText().toString().trim();
                    if (!TextUtils.isEmpty(text) && mDeviceControl != null) {
                        ClipboardUtils.copyText("");
                        if ("baiduAPaas".equals(mCurrentSupplierKey)) {
                            text = text.replace("\0", "");
                            text = text + "\0";
                        }
                        mDeviceControl.sendClipboard(text);
                    }
                }
                // The local clipboard was just emptied, so this history refresh does not add the
                // text that was sent.
                getClipboardContent();
            }
        });
    }

    /**
     * Stops the current stream, fetches new connection data, then waits one countdown round.
     * applyDevice starts the 20 s timer, and its expiry calls requestDeviceInfo, which performs
     * the actual connect. The count reset gives the new attempt its full five retries. Paths: the
     * control-list key with no alias uses v2, the second key with either listed alias uses
     * yhPullStream, and all else uses GgyV2.
     */
    private void reconnectCloudPhone() {
        mCountDownCount = 0;
        mLoadingLL.setVisibility(View.VISIBLE);

        if (mDeviceControl != null) {
            Log.e("PDD", "stopGame 2");
            mDeviceControl.stopGame();
            haveload = false;
        }
        String path = "phone/connect/phone/GgyV2";
        if (supplierCode.equals("baiduyun") && aliasSupplierCode.isEmpty()) {
            path = "phone/connect/phone/v2";
        } else if (supplierCode.equals("ggyun") && aliasSupplierCode.equals("ggyun")) {
            path = "phone/connect/phone/GgyV2";
        } else if (supplierCode.equals("ggyun") && (aliasSupplierCode.equals("baiduyun") || aliasSupplierCode.equals("baiduAPaas"))) {
            path = "phone/connect/phone/yhPullStream";
        }
        RequestParams params = new RequestParams(Config.HOST + path);
        params.addHeader("Authorization", mToken);
        params.addQueryStringParameter("cloudId", code);
        params.addHeader("platform", "android");
        params.addHeader("devicesId", Configs.ANDROID_ID);

        boolean isStandby = SPUtils.getInstance().getBoolean("stayOnStandby", true);
        Log.e("yyy", "stayOnStandby => " + isStandby);
        params.addParameter("idleTime", 86400);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i(MYTAG, "reconnectCloudPhone result： " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 401) {
                        MainActivity.Companion.getLogoutMethodChannel().invokeMethod("logout", result);
                        finish();
                        return;
                    }
                    if (jsonObject.getInt("code") != 200) {
                        ToastUtils.showLong(jsonObject.getString("msg"));
                        return;
                    }
                    // The data object is stored as text in mDeviceInfo. grantControl and
                    // isAuthorizedOperate are refreshed from it, defaulting to CONTROL and 0. A
                    // JSONException is rethrown unchecked from the callback.
                    String data = JsonUtils.getString(jsonObject, "data");
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    grantControl = dataObject.has("grantControl") ? JsonUtils.getString(dataObject, "grantControl") : "CONTROL";
                    isAuthorizedOperate = dataObject.has("isAuthorizedOperate") ? JsonUtils.getInt(dataObject, "isAuthorizedOperate") : 0;
                    mDeviceInfo = data;
                    applyDevice();
                    return;
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Log.i(MYTAG, "onError");
            }

            @Override
            public void onFinished() {
                Log.i(MYTAG, "onFinished");
            }
        });
    }

    /**
     * Asks the server to restart the device by mUphoneId. The player closes after a success toast
     * or after showing a network error; a refusing code shows the server's msg and keeps playing.
     */
    private void reset() {
        // The uphoneId extra goes into the path. Only the Authorization header is sent with this
        // request.
        RequestParams params = new RequestParams(Config.HOST + "phone/restart/" + mUphoneId);
        params.addHeader("Authorization", mToken);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 401) {
                        MainActivity.Companion.getLogoutMethodChannel().invokeMethod("logout", result);
                        finish();
                        return;
                    }
                    if (jsonObject.getInt("code") != 200) {
                        ToastUtils.showLong(jsonObject.getString("msg"));
                        return;
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                ToastUtils.showShort("操作成功!");
                finish();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showShort(ex.getLocalizedMessage());
                finish();
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Closes the player when no device info is stored. Otherwise it shows the booting message and
     * starts a countdown round, whose expiry connects through requestDeviceInfo.
     */
    private void applyDevice() {
        if (TextUtils.isEmpty(mDeviceInfo)) {
            Toast.makeText(this, "设备信息获取失败", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mLoadingText.setText("设备正在开机，请耐心等待");
        startCountdown();
    }

    /**
     * Returns RESULT_OK with the launching intent to the caller, then closes.
     */
    private void exitPlay() {
        setResult(RESULT_OK, this.getIntent());
        finish();
    }

    //--------------------------------------------------------------------------------------
    private void getDeviceInfo(Device device, String sessionId) {
        // Switches the player to another device by relaunching this activity with that device's
        // extras. Tapping the device already playing, with the same cloud id as code, does
        // nothing. The drawer is closed before the request goes out.
        if (device.getCloudId().equals(code)) {
            return;
        }
        if (mMenuView.isDrawerLayoutIsOpen()) {
            mMenuView.closeDrawerLayout();
        }
        // Locals: a switch that fails leaves this player with its own device's suppliers.
        String supplierCode = device.getSupplierCode();
        String alias = device.getAliasSupplierCode() == null ? "" : device.getAliasSupplierCode();
        String aliasSupplierCode = alias.equals("null") ? "" : alias;
        Log.e("yyy", "ggy getDeviceInfo aliasSupplierCode " + aliasSupplierCode);
        // Path choice: the control-list key with no alias uses v2, the second key with either
        // listed alias uses yhPullStream, and everything else uses GgyV2. Example: a control-list
        // device whose alias is null or the text null gets an empty alias and goes to v2.
        String path = "phone/connect/phone/GgyV2";
        if (supplierCode.equals("baiduyun") && aliasSupplierCode.isEmpty()) {
            path = "phone/connect/phone/v2";
        } else if (supplierCode.equals("ggyun") && (aliasSupplierCode.equals("baiduyun") || aliasSupplierCode.equals("baiduAPaas"))) {
            path = "phone/connect/phone/yhPullStream";
        } else if (supplierCode.equals("ggyun")) {
            path = "phone/connect/phone/GgyV2";
        }
        RequestParams params = new RequestParams(Config.HOST + path);
        params.addHeader("Authorization", mToken);
        params.addQueryStringParameter("cloudId", device.getCloudId());
        params.addHeader("platform", "android");
        params.addHeader("devicesId", Configs.ANDROID_ID);
        Log.e("yyy", "ggy getDeviceInfo => " + path);

        boolean stayOnStandby = SPUtils.getInstance().getBoolean("stayOnStandby", true);
        int idleTime = 86400;
        params.addParameter("idleTime", idleTime);
        params.addQueryStringParameter("type", "cph_app_server");

        Log.e(MYTAG, "params---getDeviceInfo: " + params.toString());
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i(MYTAG, "getDeviceInfo result：" + result);
                try {
                    // Any running countdown round is stopped first, so a retry from this player
                    // cannot fire during the switch.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 401) {
                        MainActivity.Companion.getLogoutMethodChannel().invokeMethod("logout", result);
                        finish();
                        return;
                    }
                    if (jsonObject.getInt("code") != 200) {
                        ToastUtils.showLong(jsonObject.getString("msg"));
                        return;
                    }
                    Bundle bundle = new Bundle();
                    String deviceInfo = "";
                    String grantControl = "";
                    int isAuthorizedOperate = 0;
                    // For the two named supplier keys, the connection data goes into the extras,
                    // so the new activity connects without a second request, and the current
                    // stream is stopped here. Other suppliers carry no deviceInfo, so the new
                    // activity fetches it in onCreate.
                    if (supplierCode.equals("ggyun") || supplierCode.equals("baiduyun")) {
                        deviceInfo = JsonUtils.getString(jsonObject, "data");
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        grantControl = dataObject.has("grantControl") ? JsonUtils.getString(dataObject, "grantControl") : "CONTROL";
                        isAuthorizedOperate = dataObject.has("isAuthorizedOperate") ? JsonUtils.getInt(dataObject, "isAuthorizedOperate") : 0;
                        // ggy 和 baidu 参数
                        bundle.putString("deviceInfo", deviceInfo);
                        bundle.putString("grantControl", grantControl);
                        bundle.putInt("isAuthorizedOperate", isAuthorizedOperate);
                        Log.e("PDD", "qiehuan 4 supplierCode" + supplierCode);
                        Log.e("PDD", "qiehuan 4 aliasSupplierCode" + aliasSupplierCode);
                        Log.e("PDD", "stopGame 4");
                        mDeviceControl.stopGame();
                        code = device.getCloudId();
                        mId = device.getCode();
                    }
                    // 公共参数
                    bundle.putString("supplierCode", supplierCode);
                    bundle.putString("aliasSupplierCode", aliasSupplierCode);
                    bundle.putString("icon", device.getIcon());
                    bundle.putString("deviceName", device.getName());
                    bundle.putString("id", device.getCode());
                    bundle.putString("code", device.getCloudId());
                    bundle.putString("uphoneId", device.getId());
                    bundle.putString("userId", device.getUserId());
                    bundle.putString("token", mToken);
                    bundle.putInt("authType", (int) device.getAuthType());
                    bundle.putInt("isAuthorizedOperate", device.getIsAuthorizedOperate());
                    Log.e(MYTAG, "onSuccess---哈哈: " + device.getAuthType());
                    // The snapshot is cleared so the new player does not show this device's screen
                    // while loading. This activity then finishes, and onDestroy stops any stream
                    // still running.
                    ScreenDataManager.getInstance().setScreenData("");
                    ActivityUtils.startActivity(bundle, GgyCloudPhoneActivity.class);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void startCloudPhone() {

    }

    /**
     * Closes every activity in the ActivityUtils list except the last entry, MainActivity
     * instances and player instances, then closes this player.
     */
    public void onMessageEvent(LogoutMessage message) {
        List<Activity> activityList = ActivityUtils.getActivityList();
        for (int i = 0; i < activityList.size() - 1; i++) {
            Activity activity = activityList.get(i);
            if (activity instanceof MainActivity || activity instanceof GgyCloudPhoneActivity) {
                continue;
            }
            ActivityUtils.finishActivity(activity);
        }
        finish();
    }

    /**
     * 云机连接成功后的处理
     */
    private void playSuccess() {
        // Runs on the main thread after a successful connection. It stops the countdown and the
        // resume fallback and swaps the loading overlay for the video and the menu. It then
        // re-applies stored settings: quality (default level 3), virtual keys, the clipboard
        // hand-off and history, and a saved location.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        mUiHandler.removeCallbacks(mResumeLoadingFallback);
        mLoadingLL.setVisibility(View.GONE);
        mVideoContainer.setVisibility(View.VISIBLE);
        mMenuView.setVisibility(View.VISIBLE);
        mMenuView.setDrawerLayout(mDrawerLayout);
        int beginLevel = SPUtils.getInstance().getInt("gradeLevel", 3);
        setSelectGradeLevel(beginLevel);
        mMenuView.setOnclick(this);
        checkVirtualBoard();
        boolean openClipboard = SPUtils.getInstance().getBoolean("openClipboard");
        Log.e("PDD", "playSuccess openClipboard " + openClipboard);
        // Same clipboard hand-off as in onRestart: local text moves to the remote phone, with the
        // NUL rule for the token-only alias.
        if (!openClipboard) {
            String text = ClipboardUtils.getText().toString().trim();
            Log.e("PDD", "playSuccess text " + text);
            if (!TextUtils.isEmpty(text) && mDeviceControl != null) {
                ClipboardUtils.copyText("");
                if ("baiduAPaas".equals(mCurrentSupplierKey)) {
                    text = text.replace("\0", "");
                    text = text + "\0";
                }
                mDeviceControl.sendClipboard(text);
            }
        }
        getClipboardContent();
        // pre_location is stored as two comma-separated numbers. Example: 116.4,39.9 sends 116.4
        // as longitude and 39.9 as latitude. A value without a comma, or with a part that is not a
        // number, throws here.
        String preLocation = SPUtils.getInstance().getString("pre_location");
        if (preLocation != null && !preLocation.equals("")) {
            String[] split = preLocation.split(",");
            sendLocation(Float.parseFloat(split[0]), Float.parseFloat(split[1]));
        }

        boolean isControl = "WATCH".equals(grantControl);

        // Registers this activity for the listener callbacks, such as ping updates, only for the
        // control-list key, either as the supplier or as the second key's alias.
        if (supplierCode.equals("baiduyun") || (supplierCode.equals("ggyun") && aliasSupplierCode.equals("baiduyun"))) {
            mDeviceControl.setCloudPhoneListener(this);
        }
    }

    /**
     * Asks for confirmation before controlPhone requests full control. Cancelling changes nothing.
     */
    private void showControlCloudPhoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("您的云手机正在受控，是否请求强制控制");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 用户点击了确定按钮，调用自己的处理逻辑
                controlPhone();
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 用户点击了取消按钮，维持原有状态
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Requests the CONTROL grant for the current cloud id. A 401 logs out and closes, a JSON error
     * is rethrown from the callback, and a network error toasts its message.
     */
    private void controlPhone() {
        RequestParams params = new RequestParams(Config.HOST + "phone/switch/connect/phone");
        params.addHeader("Authorization", mToken);
        params.addParameter("cloudId", code);
        params.addParameter("grantControl", "CONTROL");
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 401) {
                        MainActivity.Companion.getLogoutMethodChannel().invokeMethod("logout", result);
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                ToastUtils.showShort("操作成功!");
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showShort(ex.getLocalizedMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Sends the coordinates in the two value slots after the fixed 201 ids. The remaining six
     * values are zero.
     */
    private void sendLocation(float longitude, float latitude) {
        if (mDeviceControl != null) {
            mDeviceControl.sendSensorInputData(201,
                    201, longitude, latitude, 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * MSG_PLAY_SUCCESS runs playSuccess and MSG_REFRESH_LIST runs startCloudPhone. Other message
     * codes are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        Log.e("kkk", "handleMessage -> " + msg);
        int what = msg.what;
        switch (what) {
            case MSG_REFRESH_LIST:
                startCloudPhone();
                break;

            case MSG_PLAY_SUCCESS:
                playSuccess();
                break;

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Asks for the camera while an explanation popup (type 6) is showing. With isDelayShowDialog
     * set, the microphone request follows any outcome, including an already granted camera. A
     * grant or a plain denial dismisses the popup; a permanent denial leaves it open.
     */
    private void requestPermissionCamera(boolean isDelayShowDialog, int sensorId, int type) {
        if (!PermissionUtils.isGranted(Manifest.permission.CAMERA)) {
            basePopupView = DialogUtils.showPermissionPopDialog(this, 6);// 需要权限时，调用权限请求函数
            PermissionUtils.permission(PermissionConstants.getPermissions(PermissionConstants.CAMERA))
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            if (basePopupView != null) basePopupView.dismiss();
                            if (isDelayShowDialog) {
                                requestPermissionMic(-1, -1);
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            ToastUtils.showLong("请开启摄像头权限!");
                            Log.e("kkk", "--->" + permissionsDeniedForever.size());
                            if (!permissionsDeniedForever.isEmpty()) {
                                if (isDelayShowDialog) {
                                    requestPermissionMic(-1, -1);
                                }
                            } else {
                                if (basePopupView != null) basePopupView.dismiss();
                                if (isDelayShowDialog) {
                                    requestPermissionMic(-1, -1);
                                }
                            }
                        }
                    })
                    .request();
        } else {
            if (isDelayShowDialog) {
                requestPermissionMic(-1, -1);
            }
        }
    }

    /**
     * Same pattern for the microphone, with popup type 5. Does nothing when the permission is
     * already granted.
     */
    private void requestPermissionMic(int sensorId, int type) {
        if (!PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
            BasePopupView popupView = DialogUtils.showPermissionPopDialog(this, 5);// 需要权限时，调用权限请求函数
            PermissionUtils.permission(PermissionConstants.getPermissions(PermissionConstants.MICROPHONE))
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            if (popupView != null) popupView.dismiss();
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            ToastUtils.showLong("请开启麦克风权限!");
                            if (permissionsDeniedForever.isEmpty()) {
                                if (popupView != null) popupView.dismiss();
                            }
                        }
                    })
                    .request();
        }
    }

    /**
     * Lets the user pick any openable file. The result returns under PICK_FILE_REQUEST and goes to
     * the remote phone through sendFile. A handset with no picker gets a toast instead of a crash.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*"); // 可以指定文件类型，例如 "image/*" 表示图片文件
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "选择文件"), PICK_FILE_REQUEST);
        } catch (ActivityNotFoundException e) {
            // 如果没有安装文件管理器，处理异常
            Toast.makeText(this, "请安装文件管理器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the gallery. onActivityResult only logs the chosen image's URI.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requires RESULT_OK and a non-null Intent, so a cancelled pick sends nothing.
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null) {
            // 获取用户选择的文件的 URI
            Uri fileUri = data.getData();
            mDeviceControl.sendFile(fileUri);
        }
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            Log.e("qqq", "uri:  " + uri);
        }
    }

    /**
     * 设置清晰度等级
     */
    private void setSelectGradeLevel(int level) {
        // Stores the level, reports it with the device labels, then sends the matching preset.
        // Level 3 gives 432×768 at 512000, level 2 gives 576×1024 at 2048000, and any other value
        // gives 720×1280 at 4096000. Picking the first popup entry maps through quality to level
        // 3. With mDeviceControl null, nothing happens, not even the store.
        if (mDeviceControl != null) {
            SPUtils.getInstance().put("gradeLevel", level);
            Map<String, Object> video_quality = new HashMap<>();
            video_quality.put("video_quality", level);
            video_quality.put("cloud_phone_type", mTvDeviceName.getText().toString());
            video_quality.put("cloud_phone_type_id", mTvDeviceId.getText().toString());
            MobclickAgent.onEventObject(getApplicationContext(), "switch_video_stream", video_quality);
            int height = 0;
            int width = 0;
            int rate = 0;
            if (level == 3) {
                mTvRes.setText("标清");
                height = HEIGHT_ORDINARY;
                width = WIDTH_ORDINARY;
                rate = RATE_ORDINARY;
            } else if (level == 2) {
                mTvRes.setText("高清");
                height = HEIGHT_HD;
                width = WIDTH_HD;
                rate = RATE_HD;
            } else {
                mTvRes.setText("超清");
                height = HEIGHT_SD;
                width = WIDTH_SD;
                rate = RATE_SD;
            }

            mDeviceControl.setVideoLevel(height, width, rate);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the collapsed sidebar and the nav bar placement after a rotation. In
        // landscape, the drawer is pushed off screen again using the new screen width.
        super.onConfigurationChanged(newConfig);
        updateSideScrollLayout(true);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDrawerLayout.setTranslationX(-getScreenWidth());
            checkVirtualBoard();
        } else {
            checkVirtualBoard();
        }
    }

    /**
     * 是否显示虚拟导航按键
     */
    private void checkVirtualBoard() {
        // Shows at most one nav bar. The right-hand bar appears at rotation 90 and the bottom bar
        // at 0, 180 and 270. Neither appears when virtual keys are disabled.
        boolean isShowVirtual = SPUtils.getInstance().getBoolean("isShowVirtual", true);
        mNavBar.setVisibility(View.GONE);
        mNavBarRight.setVisibility(View.GONE);
        if (isShowVirtual) {
            if (ScreenUtils.getScreenRotation(this) == 90) {
                mNavBarRight.setVisibility(View.VISIBLE);
            } else {
                mNavBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private int getScreenWidth() {
        return ScreenUtils.getScreenWidth();
    }

    @Override
    protected void onDestroy() {
        // Stops the stream and drops the controller, so later null checks skip it. It also
        // dismisses the menu dialog and cancels the countdown, so no retry fires after the
        // activity is gone.
        super.onDestroy();
        Log.e("PDD", "ggy onDestroy");
        if (mDeviceControl != null) {
            Log.e("PDD", "stopGame 3");
            mDeviceControl.stopGame();
            mDeviceControl = null;
        }
        if (mMenuView != null) {
            mMenuView.dismissMenuDialog();
        }
        if (null != countDownTimer)
            countDownTimer.cancel();
    }

    /**
     * Depends on the add order in initView. Index 4 is the clipboard list, shown only in enhanced
     * mode, and index 3 is the mode switch. The visible subset is rebuilt and passed to the
     * adapter with setList.
     */
    private void changeClipboardState() {
        boolean isOpen = SPUtils.getInstance().getBoolean("openClipboard", false);
        mMenuBeans.get(4).setHide(!isOpen);
        mMenuBeans.get(3).setIcon(isOpen ? R.drawable.switch_o : R.drawable.switch_c);
        mMenuBeans.get(3).setTitle(isOpen ? "还原剪切板" : "增强剪切板");

        List<MenuBean> menuBeans = new ArrayList<>();
        for (MenuBean bean : mMenuBeans) {
            if (!bean.getHide()) {
                menuBeans.add(bean);
            }
        }
        mMenuAdapter.setList(menuBeans);
    }

    /**
     * Keeps up to 10 history entries in the clipboard preference as comma-joined text, newest
     * first. The current clipboard text is prepended unless it already appears anywhere in the
     * stored text (a substring test). Example: stored b,c with a on the clipboard becomes a,b,c;
     * with b on it, nothing changes. Text that contains commas becomes several entries. With
     * nothing stored and nothing copied, mTexts keeps its previous contents.
     */
    private void getClipboardContent() {
        String localClipboardStr = SPUtils.getInstance().getString("clipboard");
        Log.e("PDD", "localClipboardStr " + localClipboardStr);
        String text = ClipboardUtils.getText().toString().trim();
        Log.e("PDD", "text" + text);
        if (!TextUtils.isEmpty(text) && !localClipboardStr.contains(text)) {
            localClipboardStr = text + "," + localClipboardStr;
        }

        if (TextUtils.isEmpty(localClipboardStr)) {
            return;
        }
        String[] texts = localClipboardStr.split(",");
        mTexts = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            mTexts.add(texts[i]);
        }
        Log.e("PDD", "texts.length" + texts.length);
        // subList keeps the first ten, the newest. Only those are joined and written back, so
        // older entries leave storage as well.
        if (mTexts.size() > 10) mTexts = mTexts.subList(0, 10);
        String s = "";
        for (int i = 0; i < mTexts.size(); i++) {
            if (i == (mTexts.size() - 1)) {
                s = s + mTexts.get(i);
            } else {
                s = s + mTexts.get(i) + ",";
            }
        }
        SPUtils.getInstance().put("clipboard", s);
    }

    private List<String> mTexts = new ArrayList<>();
    private ClipboardAdapter adapter;

    /**
     * Shows the history in a dialog that only the close icon dismisses. The adapter is built on
     * mTexts itself, so deletes and clears act on the list it displays. The counter reads 10/
     * followed by the entry count.
     */
    private void showClipboardDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_clipboard, null);
        tvClipboardCount = dialogView.findViewById(R.id.tvClipboardCount);
        ImageView ivClipboardClose = dialogView.findViewById(R.id.ivClipboardClose);
        Button btnClipboardClean = dialogView.findViewById(R.id.btnClipboardClean);
        RecyclerView recyclerView = dialogView.findViewById(R.id.rvClipboard);
        tvClipboardCount.setText("10/" + mTexts.size());

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.myDialog_Common);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setView(dialogView);
        dialog.show();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ClipboardAdapter(mTexts);
        recyclerView.setAdapter(adapter);
        adapter.setCopyOnListener(new ClipboardAdapter.CopyOnListener() {
            @Override
            public void onCopy(String text) {
                // Tapping an entry sends it to the remote phone. For the token-only alias, NULs
                // are removed and one is appended.
                if ("baiduAPaas".equals(mCurrentSupplierKey)) {
                    text = text.replace("\0", "");
                    text = text + "\0";
                }
                mDeviceControl.sendClipboard(text);
                ToastUtils.showShort("复制成功");
            }
        });
        adapter.setOnDeleteListener(new ClipboardAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {

                deleteClipboardItem("" + position);
            }
        });
        ivClipboardClose.setOnClickListener(v -> dialog.cancel());
        btnClipboardClean.setOnClickListener(v -> {
            new XPopup.Builder(this).asConfirm("", "将会删除所有剪贴板内容\n确认清空？", new OnConfirmListener() {
                @Override
                public void onConfirm() {
                    //clean
                    mTexts.clear();
                    // Empties the in-memory list, the system clipboard and the stored history
                    // together, so the next refresh has nothing to bring back.
                    ClipboardUtils.clear();
                    SPUtils.getInstance().put("clipboard", "");
                    tvClipboardCount.setText("10/0");
                    adapter.notifyDataSetChanged();
                }
            }).setConfirmText("确认").setCancelText("取消").show();


        });
    }

    /**
     * Removes one entry and rewrites the stored history. Deleting index 0 also clears the system
     * clipboard. Index 0 is where getClipboardContent prepends clipboard text, so without this it
     * would add the entry back. Example: a,b,c minus index 1 is stored as a,c. Removing the last
     * entry empties both the history and the clipboard.
     */
    private void deleteClipboardItem(String position) {
        // 在这里执行删除操作
        int itemPosition = Integer.parseInt(position);
        String s = "";
        if (itemPosition == 0) {
            ClipboardUtils.copyText("");
        }
        mTexts.remove(itemPosition);
        if (mTexts.size() == 0) {
            SPUtils.getInstance().put("clipboard", "");
            ClipboardUtils.copyText("");
        } else {
            for (int i = 0; i < mTexts.size(); i++) {
                if (i == (mTexts.size() - 1)) {
                    s = s + mTexts.get(i);
                } else {
                    s = s + mTexts.get(i) + ",";
                }
            }
            SPUtils.getInstance().put("clipboard", s);
        }

        tvClipboardCount.setText("10/" + mTexts.size());
        adapter.notifyDataSetChanged();
    }

    /**
     * Routes the six nav buttons, bottom and right-hand sets alike, to the matching back, home and
     * menu control events. Other views are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == mBackBtn) {
            mDeviceControl.setControlEvent(ControlEvent.CONTROL_EVENT_BACK);
        } else if (v == mHomeBtn) {
            mDeviceControl.setControlEvent(ControlEvent.CONTROL_EVENT_HOME);
        } else if (v == mMenuBtn) {
            mDeviceControl.setControlEvent(ControlEvent.CONTROL_EVENT_MENU);
        } else if (v == mBackBtnRight) {
            mDeviceControl.setControlEvent(ControlEvent.CONTROL_EVENT_BACK);
        } else if (v == mHomeBtnRight) {
            mDeviceControl.setControlEvent(ControlEvent.CONTROL_EVENT_HOME);
        } else if (v == mMenuBtnRight) {
            mDeviceControl.setControlEvent(ControlEvent.CONTROL_EVENT_MENU);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    private EditText etAgentIp;
    private EditText etAgentPort;
    private EditText etAgentUser;
    private EditText etAgentPassword;
    /**
     * Shows the agent settings dialog. Each field's watcher stores its trimmed text in mIp, mPort,
     * mUser or mPwd as the user types, and those values stay in the fields after the dialog
     * closes.
     */
    private void showAgentSettingDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_agent_setting, null);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.FullScreenDialogStyle).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
        dialog.setView(dialogView); // 设置自定义布局
        dialog.getWindow().setGravity(Gravity.CENTER); // 设置 Dialog 居中
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 设置 Dialog 大小
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); // 设置 Dialog 背景透明

        dialog.show();
        View rlCancel = dialogView.findViewById(R.id.rlCancel);
        rlCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        etAgentIp = dialogView.findViewById(R.id.etAgentIp);
        etAgentIp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mIp = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etAgentPort = dialogView.findViewById(R.id.etAgentPort);
        etAgentPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPort = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etAgentUser = dialogView.findViewById(R.id.etAgentUser);
        etAgentUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mUser = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etAgentPassword = dialogView.findViewById(R.id.etAgentPassword);
        etAgentPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPwd = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialogView.findViewById(R.id.rlConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs in the order ip, port, user, password. The first empty value
                // stops the check and shows its toast.
                if (TextUtils.isEmpty(mIp)) {
                    ToastUtils.showShort("请输入代理IP");
                    return;
                }
                if (TextUtils.isEmpty(mPort)) {
                    ToastUtils.showShort("请输入代理端口");
                    return;
                }

                if (TextUtils.isEmpty(mUser)) {
                    ToastUtils.showShort("请输入代理用户名");
                    return;
                }

                if (TextUtils.isEmpty(mPwd)) {
                    ToastUtils.showShort("请输入代理密码");
                    return;
                }
            }
        });
    }

    @Override
    public void onPlayInfo(String info) {

    }

    @Override
    public void onTouchEventData(int action, int count, int[] ids, int[] points, float[] pressures, int width, int height) {

    }

    @Override
    public boolean onNoOpsTimeout(int type, long time) {
        return false;
    }

    @Override
    public void onControlVideo(int type, int value) {

    }

    @Override
    public void onScreenCapture(byte[] image) {

    }

    @Override
    public void onCopyToRemoteRes(int result) {

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {

    }

    @Override
    public void onScreenChange(int mode) {

    }

    @Override
    public void onCopyFromRemote(String text) {

    }

    @Override
    public void onOutputBright(float bright) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // While a controller exists, every key press is forwarded to the remote phone and
        // consumed. Back is special: a press more than 3000 ms after the last one records the
        // time, shows a hint and is still forwarded. A second press within 3000 ms closes the
        // player. The control-list key, as supplier or alias, sends only the key code; other
        // suppliers send the action and the key code.
        if (mDeviceControl != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (System.currentTimeMillis() - mBackClickTime <= 3000) {
                    finish();
                    return super.onKeyDown(keyCode, event);
                } else {
                    mBackClickTime = System.currentTimeMillis();
                    Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                }
            }
            if ("baiduyun".equals(supplierCode) || "baiduyun".equals(aliasSupplierCode)) {
                mDeviceControl.sendKeyEvent(keyCode);
            } else {
                mDeviceControl.sendKeyEvent(event.getAction(), keyCode);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key releases are forwarded as key code, then action, and are also passed to the default
        // handler.
        if (mDeviceControl != null) {
            mDeviceControl.sendKeyEvent(keyCode, event.getAction());
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hides the navigation and status bars in sticky immersive mode. An edge swipe shows them
     * briefly, and they hide again on their own.
     */
    private static int getSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

}
