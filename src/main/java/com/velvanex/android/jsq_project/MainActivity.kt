/*
 * Hosts the Flutter UI and wires Android-side services to it through method channels.
 * configureFlutterEngine reads the default WebView User-Agent and registers the always-on plugins
 * and the splash, banner, interstitial and reward-video ad channels. It then either registers the
 * rest of the plugins at once or waits for a consent channel call, depending on a flag stored in
 * Flutter's shared preferences. Each ad request first passes through initMango, then loads through
 * its Mg manager. It answers its Flutter result exactly once, guarded by an AtomicBoolean that the
 * success, error, close and timeout paths share. mangoApiKey and bannerContainer are the state
 * shared between calls.
 */
package com.velvanex.android.jsq_project

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import com.umeng.analytics.MobclickAgent
import com.yd.saas.ydsdk.manager.YdConfig

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.AlipayPlugin
import io.flutter.plugins.ChannelPlugin
import io.flutter.plugins.CloudPhonePlugin
import io.flutter.plugins.DeviceInfoPlugin
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugins.LogPlugin
import io.flutter.plugins.LoginAuthPlugin
import io.flutter.plugins.OAIDPlugin
import io.flutter.plugins.QQPlugin
import io.flutter.plugins.SharedPreferencesPlugin
import io.flutter.plugins.UAIDPlugin
import io.flutter.plugins.UmengPlugin
import io.flutter.plugins.WebViewPlugin

import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import org.zendeza.CloudPhoneManager
import org.mgy.april.MgBannerManager
import org.mgy.april.MgInitManager
import org.mgy.april.MgInterstitialManager
import org.mgy.april.MgRewardVideoManager
import org.mgy.april.MgSplashManager
import org.mgy.april.interfaces.OnBannerAdListener
import org.mgy.april.interfaces.OnInterstitialAdListener
import org.mgy.april.interfaces.OnRewardVideoListener
import org.mgy.april.interfaces.OnSdkInitListener
import org.mgy.april.interfaces.OnSplashAdListener

/**
 * Lifecycle callbacks report sessions to MobclickAgent and release the Mg ad managers when the
 * activity is destroyed.
 */
class MainActivity: FlutterActivity() {
    /**
     * Name of the channel kept in logoutMethodChannel; no handler is set on it here, so other code
     * uses it to call into Dart.
     */
    private val CHANNEL = "com.ccy.logout"
    private var userAgent: String? = null
    private val PRIVACY_CONSENT_CHANNEL = "com.ccy.privacy_consent"
    private val SPLASH_AD_CHANNEL = "com.gangan.android/splash_ad"
    private val MANGO_AD_CHANNEL = "com.gangan.android/mango_ad"
    /**
     * Set before any plugin registers, so a second consent call or a second configureFlutterEngine
     * does not register the gated plugins again.
     */
    private var pluginsRegistered = false
    private var flutterEngine: FlutterEngine? = null
    /**
     * The one banner host view currently attached to the decor view, or null; showMangoBanner and
     * closeMangoBanner keep at most one alive.
     */
    private var bannerContainer: FrameLayout? = null
    /**
     * Overwritten by every call on either ad channel and read by initMango; empty means the call's
     * appId is used as the SDK key.
     */
    private var mangoApiKey: String = ""
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        Log.e("kkk", "MainAct onCreate")
    }

    /**
     * Order matters here: userAgent must be read before registerAllPlugins, which hands it to
     * UAIDPlugin, and the consent decision comes after the always-on plugins and ad channels are
     * set up.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        this.flutterEngine = flutterEngine

        // The WebView is built only to read its default User-Agent string and is not attached to
        // any layout.
        val webView = WebView(this) // 创建临时WebView实例（使用当前Activity上下文）
        val webSettings = webView.settings // 获取WebSettings对象
        this.userAgent = webSettings.userAgentString // 获取默认User-Agent（安卓特有API）

        println("安卓端获取的 User-Agent: $userAgent") // 控制台打印

        // 注册插件（核心逻辑）
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // Registered regardless of consent, like the generated plugins and the ad channels below.
        SharedPreferencesPlugin.registerWith(flutterEngine)

        // Splash channel: only "show" is handled and everything else answers notImplemented.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            SPLASH_AD_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "show" -> {
                    val appId = call.argument<String>("appId").orEmpty()
                    val adUnitId = call.argument<String>("adUnitId").orEmpty()
                    val channel = call.argument<String>("channel").orEmpty()
                    // Defaults to 3500 ms when Dart omits timeoutMs; the value goes straight to
                    // loadSplash.
                    val timeoutMs = call.argument<Int>("timeoutMs") ?: 3500
                    // A blank or missing apiKey falls back to appId, e.g. apiKey "" and appId "A1"
                    // makes mangoApiKey "A1".
                    mangoApiKey = call.argument<String>("apiKey")?.takeIf { it.isNotBlank() } ?: appId
                    showMangoSplashAd(appId, adUnitId, channel, timeoutMs, result)
                }
                else -> result.notImplemented()
            }
        }
        // Arguments are parsed before the method switch, so even closeBanner overwrites
        // mangoApiKey with whatever apiKey or appId it carries.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            MANGO_AD_CHANNEL
        ).setMethodCallHandler { call, result ->
            val appId = call.argument<String>("appId").orEmpty()
            val adUnitId = call.argument<String>("adUnitId").orEmpty()
            val channel = call.argument<String>("channel").orEmpty()
            mangoApiKey = call.argument<String>("apiKey")?.takeIf { it.isNotBlank() } ?: appId
            when (call.method) {
                "showBanner" -> showMangoBanner(appId, adUnitId, channel, result)
                "closeBanner" -> {
                    closeMangoBanner()
                    // closeBanner always answers true, whether or not a banner was showing.
                    result.success(true)
                }
                "showInterstitial" -> showMangoInterstitial(appId, adUnitId, channel, result)
                "showRewardVideo" -> showMangoRewardVideo(appId, adUnitId, channel, result)
                else -> result.notImplemented()
            }
        }
        // Attached before the consent check, so this callback channel exists even when the other
        // plugins are deferred.
        CloudPhonePlugin.attachCallbackChannel(flutterEngine)
        // 检查用户隐私同意状态
        val privacyConsent = checkUserPrivacyConsent()

        // With stored consent, all plugins register now; without it, only the consent channel is
        // set up and registration waits for its registerPlugins call.
        if (privacyConsent) {
            registerAllPlugins(flutterEngine)
        } else {
            // 即使未同意，也要设置通道监听同意状态变化
            setupPrivacyConsentChannel(flutterEngine)
            Log.i("MainActivity", "用户未同意隐私政策，延迟注册插件")
        }

        // Replaced each time an engine is configured, so the companion always holds the channel of
        // the latest engine.
        logoutMethodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        )
    }

    /**
     * Resolves the SDK key, then calls onReady when the SDK is initialised or onFail otherwise;
     * exactly one of them runs per call on every path shown.
     */
    private fun initMango(appId: String, channel: String, onReady: () -> Unit, onFail: () -> Unit) {
        val sdkKey = mangoApiKey.ifBlank { appId }
        if (sdkKey.isBlank() || sdkKey.startsWith("TODO_")) {
            Log.e("MangoAd", "invalid mango api key")
            onFail()
            return
        }
        // Already initialised: onReady runs synchronously on the calling thread, with no thread
        // switch.
        if (YdConfig.isInit()) {
            onReady()
            return
        }
        Log.i("MangoAd", "init mango sdk: channel=$channel")
        try {
            MgInitManager.getInstance().initSDK(applicationContext, sdkKey, object : OnSdkInitListener {
                override fun onSuccess() {
                    // The outcome is moved onto the UI thread because onReady adds views, and
                    // isInit is checked again so a success callback without an initialised SDK
                    // still reports failure.
                    runOnUiThread {
                        if (YdConfig.isInit()) {
                            onReady()
                        } else {
                            onFail()
                        }
                    }
                }

                override fun onError(error: String) {
                    Log.e("MangoAd", "mango sdk init failed: $error")
                    runOnUiThread { onFail() }
                }
            })
        } catch (e: Exception) {
            // A throw from initSDK itself fails synchronously, and no listener callback is
            // expected afterwards.
            Log.e("MangoAd", "mango sdk init exception", e)
            onFail()
        }
    }

    /**
     * Answers Dart with true only once the shown interstitial closes; a blank unit id, init
     * failure, load error, unready ad or exception answers false.
     */
    private fun showMangoInterstitial(appId: String, adUnitId: String, channel: String, result: MethodChannel.Result) {
        if (adUnitId.isBlank()) {
            result.success(false)
            return
        }
        // Shared by every path below so the Flutter result, which accepts a single reply, is
        // answered at most once.
        val completed = AtomicBoolean(false)
        initMango(appId, channel, {
            try {
                val manager = MgInterstitialManager.getInstance()
                manager.loadInterstitial(this, adUnitId, object : OnInterstitialAdListener {
                    override fun onLoad(ad: OnInterstitialAdListener.MgInterstitialAd) {
                        if (ad.isAdReady()) {
                            // The result stays pending after show and is answered by onClose.
                            manager.mgInterstitialShow()
                        } else {
                            completeInterstitial(completed, result, false)
                        }
                    }
                    override fun onError(error: String) {
                        Log.e("MangoAd", "interstitial failed: $error")
                        completeInterstitial(completed, result, false)
                    }
                    // Reaching close counts as success, even if the ad was not clicked or
                    // finished.
                    override fun onClose() = completeInterstitial(completed, result, true)
                    override fun onShow() {}
                    override fun onClick() {}
                    override fun onPlayFinished() {}
                    override fun onLeftApplication() {}
                })
            } catch (e: Exception) {
                Log.e("MangoAd", "interstitial failed", e)
                completeInterstitial(completed, result, false)
            }
        }, { completeInterstitial(completed, result, false) })
    }

    /**
     * compareAndSet lets only the first caller reply; later calls from other listener events are
     * dropped.
     */
    private fun completeInterstitial(completed: AtomicBoolean, result: MethodChannel.Result, success: Boolean) {
        if (completed.compareAndSet(false, true)) result.success(success)
    }

    /**
     * Answers true only when onReward fires; closing before a reward, errors and init failure
     * answer false.
     */
    private fun showMangoRewardVideo(appId: String, adUnitId: String, channel: String, result: MethodChannel.Result) {
        if (adUnitId.isBlank()) {
            result.success(false)
            return
        }
        val completed = AtomicBoolean(false)
        initMango(appId, channel, {
            try {
                val manager = MgRewardVideoManager.getInstance()
                manager.loadRewardVideo(this, adUnitId, object : OnRewardVideoListener {
                    override fun onLoad(ad: OnRewardVideoListener.MgRewardVideo) {
                        if (ad.isAdReady()) {
                            manager.mgRewardVideoShow()
                        } else {
                            completeRewardVideo(completed, result, false)
                        }
                    }
                    override fun onError(error: String) {
                        Log.e("MangoAd", "reward video failed: $error")
                        completeRewardVideo(completed, result, false)
                    }
                    override fun onClose() {
                        // If onReward already answered true, this does nothing; closing first,
                        // e.g. skipping the video, answers false. The completed check is repeated
                        // inside completeRewardVideo.
                        if (!completed.get()) completeRewardVideo(completed, result, false)
                    }
                    override fun onShow() {}
                    override fun onClick() {}
                    // The ecpm value is ignored; any reward event marks success.
                    override fun onReward(ecpm: Int) = completeRewardVideo(completed, result, true)
                    override fun onPlayFinished() {}
                    override fun onVideoCheckReward(reward: String) {}
                })
            } catch (e: Exception) {
                Log.e("MangoAd", "reward video failed", e)
                completeRewardVideo(completed, result, false)
            }
        }, { completeRewardVideo(completed, result, false) })
    }

    /**
     * Same one-shot reply rule as completeInterstitial, with its own flag per request.
     */
    private fun completeRewardVideo(completed: AtomicBoolean, result: MethodChannel.Result, success: Boolean) {
        if (completed.compareAndSet(false, true)) result.success(success)
    }

    /**
     * Adds a bottom-centred container to the window's decor view and answers true once an ad view
     * has been placed inside it.
     */
    private fun showMangoBanner(appId: String, adUnitId: String, channel: String, result: MethodChannel.Result) {
        if (adUnitId.isBlank()) {
            result.success(false)
            return
        }
        val completed = AtomicBoolean(false)
        initMango(appId, channel, {
            // Without a ViewGroup decor view there is nowhere to attach the banner, so the request
            // fails before any SDK call.
            val root = window.decorView as? ViewGroup
            if (root == null) {
                completeBanner(completed, result, false)
                return@initMango
            }
            try {
                // Any earlier banner is removed first, which keeps bannerContainer pointing at the
                // only attached container.
                closeMangoBanner()
                val container = FrameLayout(this)
                // Full width, content height, pinned to the bottom; the banner overlays the
                // Flutter view instead of resizing it.
                container.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                )
                container.isClickable = true
                // Stored before loading so closeBanner or onDestroy can remove the container even
                // while the ad is still loading.
                bannerContainer = container
                root.addView(container)
                MgBannerManager.getInstance().loadBanner(this, adUnitId, object : OnBannerAdListener {
                    override fun onReceived(view: View) {
                        // View changes go through runOnUiThread; a repeated onReceived replaces
                        // the earlier ad view, but only the first reply is sent.
                        runOnUiThread {
                            try {
                                container.removeAllViews()
                                container.addView(view)
                                completeBanner(completed, result, true)
                            } catch (e: Exception) {
                                Log.e("MangoAd", "banner view failed", e)
                                completeBanner(completed, result, false)
                            }
                        }
                    }
                    override fun onError(error: String) {
                        Log.e("MangoAd", "banner failed: $error")
                        completeBanner(completed, result, false)
                    }
                    override fun onShow(ecpm: Int) {}
                    // Closing removes the container and destroys the banner, but the Flutter
                    // result has already been answered or will be answered by onError.
                    override fun onClose() = closeMangoBanner()
                    override fun onClick() {}
                    override fun onLeftApplication() {}
                })
            } catch (e: Exception) {
                Log.e("MangoAd", "banner failed", e)
                completeBanner(completed, result, false)
            }
        }, { completeBanner(completed, result, false) })
    }

    /**
     * One-shot reply for banner requests, as in completeInterstitial.
     */
    private fun completeBanner(completed: AtomicBoolean, result: MethodChannel.Result, success: Boolean) {
        if (completed.compareAndSet(false, true)) result.success(success)
    }

    /**
     * Detaches the current container if it has a parent and clears the field; the SDK destroy call
     * still runs when no banner exists, and any exception from it is swallowed.
     */
    private fun closeMangoBanner() {
        bannerContainer?.let { container ->
            (container.parent as? ViewGroup)?.removeView(container)
        }
        bannerContainer = null
        try { MgBannerManager.getInstance().onMgBannerDestroy() } catch (_: Exception) {}
    }

    /**
     * Shows a full-screen splash in an overlay on the decor view and answers true when it closes
     * or after a 3000 ms fallback, false on any failure.
     */
    private fun showMangoSplashAd(
        appId: String,
        adUnitId: String,
        channel: String,
        timeoutMs: Int,
        result: MethodChannel.Result
    ) {
        if (adUnitId.isBlank() || adUnitId.startsWith("TODO_")) {
            result.success(false)
            return
        }
        val completed = AtomicBoolean(false)
        val activity = this
        // Mutable holder shared by all closures, because the overlay is created only after
        // loading, yet every completion path must be able to remove it.
        val overlayRef = Ref.ObjectRef<FrameLayout>()
        initMango(appId, channel, {
            val root = window.decorView as? ViewGroup
            if (root == null) {
                completeSplash(completed, result, activity, overlayRef, false)
                return@initMango
            }
            try {
                Log.i("SplashAd", "request mango splash: adUnitId=$adUnitId, channel=$channel")
                MgSplashManager.getInstance().loadSplash(
                    this,
                    adUnitId,
                    timeoutMs,
                    object : OnSplashAdListener {
                        override fun onLoad(splash: OnSplashAdListener.MgSplash) {
                            // An ad that loads without being ready fails before any overlay is
                            // added, so there is nothing to remove.
                            if (!splash.isAdReady()) {
                                completeSplash(completed, result, activity, overlayRef, false)
                                return
                            }
                            runOnUiThread {
                                try {
                                    try {
                                        // setSpreadCountdown(int) is called through reflection
                                        // with 3 when the splash object has it; if it is absent or
                                        // throws, showing continues without it.
                                        splash.javaClass
                                            .getMethod("setSpreadCountdown", Int::class.javaPrimitiveType)
                                            .invoke(splash, 3)
                                    } catch (_: Exception) {
                                    }

                                    // Fills the screen and is clickable so touches do not reach
                                    // the Flutter view beneath while the splash shows.
                                    val overlay = FrameLayout(activity)
                                    overlay.layoutParams = ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                    )
                                    overlay.isClickable = true
                                    overlayRef.element = overlay
                                    root.addView(overlay)

                                    // The ad renders into the overlay; the result stays pending
                                    // until onClose, an error or the timer below.
                                    splash.show(overlay)

                                    // Fallback 3000 ms after show: if nothing has completed, the
                                    // splash is destroyed and success is reported. For example, if
                                    // onClose arrives at 2 s, the flag is already set and the
                                    // timer does nothing.
                                    android.os.Handler(android.os.Looper.getMainLooper())
                                        .postDelayed({
                                            if (!completed.get()) {
                                                try {
                                                    // Finds a public no-argument destroy method by
                                                    // reflection; a failure is only logged, and
                                                    // completion still follows.
                                                    splash.javaClass.methods
                                                        .firstOrNull { it.name == "destroy" && it.parameterTypes.isEmpty() }
                                                        ?.invoke(splash)
                                                } catch (e: Exception) {
                                                    Log.w("SplashAd", "destroy splash view failed", e)
                                                }
                                                completeSplash(
                                                    completed,
                                                    result,
                                                    activity,
                                                    overlayRef,
                                                    true
                                                )
                                            }
                                        }, 3000L)
                                } catch (e: Exception) {
                                    Log.e("SplashAd", "show mango splash failed", e)
                                    // Any exception while building or showing fails the request
                                    // and removes the overlay if it was already added.
                                    completeSplash(completed, result, activity, overlayRef, false)
                                }
                            }
                        }

                        override fun onError(error: String) {
                            Log.e("SplashAd", "mango splash load failed: $error")
                            completeSplash(completed, result, activity, overlayRef, false)
                        }

                        override fun onShow() {
                            Log.i("SplashAd", "mango splash displayed")
                        }

                        override fun onClick() {
                        }

                        // A close after the fallback timer has already fired is ignored by the
                        // completed flag.
                        override fun onClose() = completeSplash(
                            completed,
                            result,
                            activity,
                            overlayRef,
                            true
                        )
                    }
                )
            } catch (e: Exception) {
                Log.e("SplashAd", "Mango splash ad unavailable", e)
                completeSplash(completed, result, activity, overlayRef, false)
            }
        }, { completeSplash(completed, result, activity, overlayRef, false) })
    }

    /**
     * Removes the overlay before replying, and does both only for the first completion, so a late
     * onClose cannot remove a later request's overlay or reply twice.
     */
    private fun completeSplash(
        completed: AtomicBoolean,
        result: MethodChannel.Result,
        activity: MainActivity,
        overlayRef: Ref.ObjectRef<FrameLayout>,
        success: Boolean
    ) {
        if (completed.compareAndSet(false, true)) {
            removeSplashOverlay(activity, overlayRef)
            result.success(success)
        }
    }

    /**
     * Runs on the UI thread because it can be reached from SDK callbacks; clearing the ref makes a
     * repeated removal do nothing.
     */
    private fun removeSplashOverlay(activity: MainActivity, overlayRef: Ref.ObjectRef<FrameLayout>) {
        activity.runOnUiThread {
            overlayRef.element?.let { overlay ->
                (overlay.parent as? ViewGroup)?.removeView(overlay)
            }
            overlayRef.element = null
        }
    }

    /**
     * Registers the consent-gated plugins once; the flag is set first, so a reentrant call returns
     * early.
     */
    private fun registerAllPlugins(flutterEngine: FlutterEngine) {
        if (pluginsRegistered) {
            Log.w("MainActivity", "插件已经注册，跳过重复注册")
            return
        }

        pluginsRegistered = true
        Log.i("MainActivity", "开始注册所有插件")

        // 1. 先注册不需要Context的插件
        CloudPhonePlugin.registerWith(flutterEngine)

        QQPlugin.registerWith(flutterEngine)
        UmengPlugin.registerWith(flutterEngine)
        WebViewPlugin.registerWith(flutterEngine)
        ChannelPlugin.registerWith(flutterEngine)
        OAIDPlugin.registerWith(flutterEngine)
        AlipayPlugin.registerWith(flutterEngine)

        // 2. 需要userAgent的插件
        userAgent?.let {
            UAIDPlugin.registerWith(flutterEngine, userAgent = it)
        }

        // 3. 需要Context的插件
        CloudPhoneManager.getInstance(this).init("YOUR_CLOUD_PHONE_APP_ID","YOUR_CLOUD_PHONE_SECRET")
        // Registered after CloudPhoneManager is initialised with this activity, following the
        // grouping in the comment above.
        LoginAuthPlugin.registerWith(flutterEngine)

        DeviceInfoPlugin.registerWith(flutterEngine)

        // 日志插件
        LogPlugin.registerWith(flutterEngine, applicationContext)

        Log.i("MainActivity", "所有插件注册完成")
    }


    /**
     * Lets Dart request registration after consent; the handler only acts if the stored flag is
     * already true.
     */
    private fun setupPrivacyConsentChannel(flutterEngine: FlutterEngine) {
        // 设置隐私同意确认通道，用于后续插件注册时已经同意隐私政策
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            PRIVACY_CONSENT_CHANNEL
        ).setMethodCallHandler { call, result ->
            if (call.method == "registerPlugins") {
                // Consent is read again from storage instead of from the call, so Dart must
                // persist the flag before calling registerPlugins.
                val privacyConsent = checkUserPrivacyConsent()
                if (privacyConsent) {
                    registerAllPlugins(flutterEngine)
                    result.success(true)
                    Log.i("MainActivity", "用户同意隐私政策，插件注册完成")
                } else {
                    // Dart receives a PRIVACY_NOT_CONSENTED error code, and plugins stay
                    // unregistered until a later call succeeds.
                    result.error("PRIVACY_NOT_CONSENTED", "用户未同意隐私政策", null)
                    Log.w("MainActivity", "用户仍未同意隐私政策，无法注册插件")
                }
            } else {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns true if any of the three candidate keys holds true, checked in order until one does;
     * missing keys read as false, and an exception, such as the key holding a non-boolean value,
     * also yields false.
     */
    private fun checkUserPrivacyConsent(): Boolean {
        try {
            // Reads the same preferences file that the Flutter shared_preferences plugin writes,
            // so no plugin call is needed here.
            val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            // Flutter SharedPreferences with prefix 'flutter.'
            // 尝试三种可能的 key 格式：
            // 1. Base64 编码的 key
            val serviceKey = Base64.encodeToString("service".toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
            // Flutter's shared_preferences stores keys with the "flutter." prefix, so each
            // candidate is looked up with it prepended.
            var consent = prefs.getBoolean("flutter.$serviceKey", false)
            
            // 2. 如果没找到，尝试 URL 安全 Base64 编码的 key
            if (!consent) {
                val jsonKey = Base64.encodeToString("service".toByteArray(StandardCharsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
                consent = prefs.getBoolean("flutter.$jsonKey", false)
            }
            
            // 3. 如果仍然没找到，尝试直接获取 "service" key
            if (!consent) {
                consent = prefs.getBoolean("flutter.service", false)
            }
            
            Log.i("MainActivity", "隐私同意状态: $consent")
            return consent
        } catch (e: Exception) {
            Log.e("MainActivity", "检查隐私同意信息时出错: ${e.message}")
            e.printStackTrace()
            return false
        }
    }

  // 保存logoutMethodChannel的引用，供其他地方调用
  companion object {
    /**
     * Static so code outside this activity can reach the logout channel; it stays null until an
     * engine has been configured.
     */
    var logoutMethodChannel: MethodChannel? = null
    }





  /**
   * Applies a default Configuration to the resources on every call, so values from the system
   * configuration, such as the user's font scale, do not reach this activity's resources.
   */
  override fun getResources(): Resources {
    val res = super.getResources()
    val config = Configuration()
    config.setToDefaults()
    res.updateConfiguration(config, res.displayMetrics)
    return res
  }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume so MobclickAgent can track this activity's sessions.
        MobclickAgent.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onDestroy() {
        // Each teardown is wrapped separately, so a throw from one Mg manager does not stop the
        // rest or skip super.onDestroy.
        try { closeMangoBanner() } catch (_: Exception) {}
        try { MgSplashManager.getInstance().onMgSplashDestroy() } catch (_: Exception) {}
        try { MgInterstitialManager.getInstance().onMgInterstitialDestroy() } catch (_: Exception) {}
        try { MgRewardVideoManager.getInstance().onMgBannerDestroy() } catch (_: Exception) {}
        // Reported to MobclickAgent before super.onDestroy, as the last analytics call for this
        // activity.
        MobclickAgent.onKillProcess(this)
        super.onDestroy()
    }
}
