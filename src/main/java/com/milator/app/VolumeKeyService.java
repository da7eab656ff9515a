/*
 * Intercepts the volume-up key through an accessibility key filter. A short press becomes a normal
 * volume raise, and a hold of HOLD_MS becomes a brief vibration plus opening MainActivity at the
 * paloan-voice link. onKeyEvent drives two flags: the first DOWN sets holding and schedules fire
 * on the handler, and UP clears holding, cancels fire and raises the volume only if fire has not
 * run. onInterrupt resets the same state, and all other keys pass through.
 */
package com.milator.app;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

/**
 * 音量键长按「攻击」。
 *
 * 短按音量+：照常升高一档音量（按键已被本服务拦下，由本服务代为调节）。
 * 长按音量+（HOLD_MS）：① 震动 ② 打开 App 的 paloan-voice 页面。
 *
 * 音量键属系统级全局按键，普通 App 拿不到；这里用 AccessibilityService 的
 * 按键过滤（需在系统「无障碍」里手动开启本服务）。
 * 只拦 KEYCODE_VOLUME_UP，其它键全放行。
 */
public class VolumeKeyService extends AccessibilityService {

    // 长按触发阈值
    private static final long HOLD_MS = 700L;
    /**
     * Main-looper handler that times the hold; fire is posted here on the first DOWN and removed
     * on UP or interrupt.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean holding = false;   // 音量+ 处于按住中
    private boolean fired = false;     // 是否已触发过长按
    private final Runnable fire = () -> {
        if (!holding) return;        // 触发瞬间须仍按住
        fired = true;
        buzz();
        openAttackVoice();
    };

    @Override
    protected boolean onKeyEvent(KeyEvent ev) {
        if (ev.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP) return false; // 其它键放行
        try {
            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                // Auto-repeat DOWN events (repeat count above zero) are consumed without
                // restarting the timer, so the hold keeps counting from the first press.
                if (ev.getRepeatCount() == 0) {
                    holding = true;
                    fired = false;
                    handler.postDelayed(fire, HOLD_MS); // 从按下即计时
                }
                return true;
            }
            if (ev.getAction() == KeyEvent.ACTION_UP) {
                holding = false;
                handler.removeCallbacks(fire);
                // Every volume-up event is consumed, so a short press would otherwise change
                // nothing; after a long press, fired skips this step.
                if (!fired) volumeUp();  // 短按：按键已被拦下，自行升一档音量
                return true;
            }
        } catch (Exception ignored) {}
        // Actions other than DOWN and UP, or an exception, return false so the system handles the
        // key itself.
        return false;
    }

    /** 代替被拦下的音量+，升高一档音量并显示音量条 */
    private void volumeUp() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) am.adjustSuggestedStreamVolume(
                AudioManager.ADJUST_RAISE, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
    }

    /** 打开 App 并直接跳到 paloan-voice 页面 */
    private void openAttackVoice() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("milator://go/paloan-voice"),
                    this, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP with
            // CLEAR_TOP reuses an existing MainActivity rather than stacking another.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    private void buzz() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A 40 ms one-shot; before Android O the plain duration overload is used instead.
                v.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(40);
            }
        } catch (Exception ignored) {}
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) { /* 不用事件通道 */ }
    /**
     * Clearing holding as well as removing the callback stops a pending long press from firing
     * after an interruption mid-hold.
     */
    @Override public void onInterrupt() {
        holding = false;
        handler.removeCallbacks(fire);
    }
}
