/*
 * Hosts the game: it builds the surface view and its game thread, routes keys and lifecycle events
 * to that thread, and sells shop items by SMS. showPurchaseDialog chooses a first- or
 * second-message dialog for each item from its stored bSecondSMS flag. The confirm listeners call
 * sendSms and open progress dialog 0 or 1, and send results come back as SENT_SMS_ACTION
 * broadcasts to the receiver registered in onCreate. Purchase and rating flags are static, and
 * they are loaded from and saved to the private "data" preferences. The static helpers reach the
 * activity through instance, so onCreate must run before any of them.
 */
package com.obvator.thor2enfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.game.GameConfig;
import com.game.GameScreen;

public class GameActivity extends Activity {
    /**
     * Set in onCreate from the layout's surface view; key, pause and save handling all go through
     * it, so they need onCreate to have run first.
     */
    private GameThread gameThread;

    public GameSurfaceView surfaceView;
    /**
     * Static so the banner handlers can reach them; filled from the layout in onCreate and null
     * before that.
     */
    public static LinearLayout bannerView, banner2View;
    public int densityDpi = 0;
    public boolean ratePromptShown = false;
    public static Handler bannerHandler = new BannerHandler();
    public static Handler banner2Handler = new Banner2Handler();
    /**
     * One flag per shop item, indexed like shopItems. When true, sendSms uses the fixed second
     * number and showPurchaseDialog shows the second-message dialog. It is persisted as bSecondSMS
     * plus the index.
     */
    public static boolean secondSmsSent[] = new boolean[10 + 1];
    /**
     * Set in onCreate; the static helpers use it as their Context, so calling them before that
     * throws NullPointerException.
     */
    static GameActivity instance = null;
    /**
     * Item index of the most recent sendSms call, -1 until the first call.
     */
    static int pendingSmsIndex = -1;
    public static boolean adsEnabled = false, isPayForGame = false, isPayForFly = false, isPayForWeapon = false, isPayForBox = false, isPayForHalfPrice = false, debugMode = false, exitRequested = false,
            paused = false;
    protected static boolean restored = false;
    /**
     * Columns as the code reads them: 0 is the name and 4 the description shown in the dialog, 3
     * the price shown, 2 the first destination number, and 1 the message text sendSms sends.
     */
    public static String shopItems[][] = {
            { "升级礼包", "020#YOUR_PRODUCT_CODE", "1065000000000001", "2", "使玩家连升5级，获得的经验提高为双倍，购买后只永久开启双倍经验，再次购买只升5级。" },
            { "金钱礼包", "020#YOUR_PRODUCT_CODE", "1065000000000001", "2", "获得游戏3万金币，提高为双倍金钱， 再次购买只获取3万金钱。" },
            { "飞行", "020#YOUR_PRODUCT_CODE", "1065000000000001", "2", "角色学会飞行技能，穿越地图，不受怪物攻击。" },
            { "惊喜打折", "020#YOUR_PRODUCT_CODE", "1065000000000001", "2", "游戏商店中半价购买装备，附魔，药水，精炼石。" },
            { "限量雷神套装", "020#YOUR_PRODUCT_CODE", "1065000000000001", "2", "超值大甩卖，立即获得限量版真雷神套装。" },
            { "雷神之触", "020#YOUR_PRODUCT_CODE", "1065000000000001", "2", "解除所有高级宝箱的封印，各种高级宝物随你拿。" },
            { "誓约之誓", "020#YOUR_PRODUCT_CODE", "1065000000000001", "2", "立即与契约武器定下誓言，解除所有契约武器的封印，各种地图武器等你来拿。" },
            { "购买剧情", "040#YOUR_PRODUCT_CODE", "1065000000000001", "4", "激活游戏所有关卡。" },
            { "原地复活", "020#YOUR_PRODUCT_CODE", "1065000000000001", "2", "角色死亡后原地复活。" },
            { "终极武器", "020#YOUR_PRODUCT_CODE", "1065000000000001", "2", "获得终极武器卓越之剑。" }
            };
    public static boolean musicOn = false, hasRated = false, rateAccepted = false;
    public static final String PREFS_NAME = "data";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs DelayedStartTask on the UI thread and never reaches the game; every other key
        // goes to the game's keyPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            this.runOnUiThread(new DelayedStartTask(this));
        else
            gameThread.game.keyPressed(keyCode);

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every release, Back included, goes to the game and then to the framework.
        gameThread.game.keyReleased(keyCode);

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // These keys are consumed before onKeyDown or onKeyUp run, so they neither reach the game
        // nor reach the system's own handling.
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_FOCUS:
            return true;
        default:
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Registered in onCreate for the same action string that sendSms puts on its broadcast
     * PendingIntent.
     */
    private BroadcastReceiver smsSentReceiver = new SmsResultReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new GameSurfaceView(this, null);
        // Must be set before loadPayFlags, which uses instance as its Context.
        instance = this;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityDpi = metrics.densityDpi;
        Log.i("densityDpi", densityDpi + "");
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        setContentView(R.layout.main);
        surfaceView = (GameSurfaceView) findViewById(R.id.gameview);
        // Every later call that goes through gameThread uses the thread owned by this layout view.
        gameThread = surfaceView.getGameThread();
        bannerView = (LinearLayout) findViewById(R.id.banner);

        banner2View = (LinearLayout) findViewById(R.id.banner2);
        // A fresh start initialises the game. A recreation restores what the thread stored in
        // onSaveInstanceState; the Bundle itself carries none of that state.
        if (savedInstanceState == null) {
            gameThread.initGame();
            Log.w(getClass().getName(), "SIS is null");
        } else {
            gameThread.restoreState();
            Log.w(getClass().getName(), "SIS is nonnull");
        }
        this.registerReceiver(this.smsSentReceiver, new IntentFilter("SENT_SMS_ACTION"));
        loadPayFlags();
    }

    /**
     * Changes are posted as messages, so a caller need not be on the handlers' thread; the
     * handlers apply them when they run.
     */
    public static void showSecondBanner() {
        bannerHandler.sendEmptyMessage(View.GONE);
        banner2Handler.sendEmptyMessage(View.VISIBLE);
    }

    /**
     * Stores one item's flag under "bSecondSMS" + i; for example, i = 3 writes bSecondSMS3, the
     * same key showPurchaseDialog reads. commit writes synchronously.
     */
    public static void saveSecondSms(int i) {
        SharedPreferences.Editor editor = instance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean("bSecondSMS" + i, secondSmsSent[i]);
        editor.commit();
    }

    /**
     * Showing the first banner hides the second, but hiding the first leaves the second as it is.
     */
    public static void setBannerVisible(boolean visible) {
        if (visible) {
            banner2Handler.sendEmptyMessage(View.GONE);
            bannerHandler.sendEmptyMessage(View.VISIBLE);
        } else
            bannerHandler.sendEmptyMessage(View.GONE);
    }

    public static GameActivity getInstance() {
        return instance;
    }

    /**
     * i must index a shopItems row (0–9). Item i is sent to shopItems[i][2] until secondSmsSent[i]
     * is set, and after that to the fixed second number; the body is shopItems[i][1] in both
     * cases.
     */
    public static void sendSms(int i) {
        SmsManager sms = SmsManager.getDefault();
        Intent intent = new Intent("SENT_SMS_ACTION");
        PendingIntent pi = PendingIntent.getBroadcast(instance, 0, intent, 0);
        if (!secondSmsSent[i])
            sms.sendTextMessage(shopItems[i][2], null, shopItems[i][1], pi, null);
        else if (secondSmsSent[i])
            sms.sendTextMessage("1065000000000002", null, shopItems[i][1], pi, null);

        // Recorded after the send and overwritten by each later call.
        pendingSmsIndex = i;
    }

    /**
     * Absent keys read as false, so a first run starts with nothing bought; GameConfig.unlocked is
     * copied from isPayForGame.
     */
    public static void loadPayFlags() {
        SharedPreferences settings = instance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        isPayForGame = settings.getBoolean("isPayForGame", false);
        isPayForFly = settings.getBoolean("isPayForFly", false);
        isPayForWeapon = settings.getBoolean("isPayForWeapon", false);
        isPayForBox = settings.getBoolean("isPayForBox", false);
        isPayForHalfPrice = settings.getBoolean("isPayForHalfPrice", false);
        hasRated = settings.getBoolean("hasRated", false);
        GameConfig.unlocked = isPayForGame;
    }

    /**
     * Writes the same six keys that loadPayFlags reads, so the two lists must stay in step. It
     * leaves GameConfig.unlocked alone.
     */
    public static void savePayFlags() {
        SharedPreferences.Editor editor = instance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean("isPayForGame", isPayForGame);
        editor.putBoolean("isPayForFly", isPayForFly);
        editor.putBoolean("isPayForWeapon", isPayForWeapon);
        editor.putBoolean("isPayForBox", isPayForBox);
        editor.putBoolean("isPayForHalfPrice", isPayForHalfPrice);
        editor.putBoolean("hasRated", hasRated);
        editor.commit();
    }

    // Clears the purchase wait flags, so nothing waits for a purchase that is over.
    /** A failed purchase frees the game's waits as the purchase dialog's Cancel does. */
    public static void clearPayState() {
        // The dialog argument is null, which ResetFlagsClickListener.onClick never reads.
        new ResetFlagsClickListener(instance).onClick(null, DialogInterface.BUTTON_NEGATIVE);
    }

    public final void exit() {
        onDestroy();
        finish();
    }

    public final boolean openUrl(String url) {
        boolean supported = true;

        if (url.startsWith("http://")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (url.startsWith("tel:")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        } else if (url.startsWith("market://")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {
            supported = false;
            Log.w("", "Not supported " + url);
        }

        return supported;
    }

    public final void showQuitDialog() {
        // Built on the static instance rather than this.
        final AlertDialog.Builder ab = new AlertDialog.Builder(instance);
        ab.setMessage("Quit game?");

        DialogInterface.OnClickListener click = new ExitDialogListener(this);

        ab.setPositiveButton("OK", click);

        DialogInterface.OnClickListener dismiss = new DismissClickListener(this);

        ab.setNegativeButton("Cancel", dismiss);
        ab.show();
    }

    /**
     * Rereads secondSmsSent[i] from preferences on each call, so the dialog follows the stored
     * flag and not the in-memory one.
     */
    public final void showPurchaseDialog(int i) {
        Log.d("11", "load sms");
        SharedPreferences settings = instance.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        secondSmsSent[i] = settings.getBoolean("bSecondSMS" + i, false);
        Log.d("11", "bSecondSMS[index] is " + secondSmsSent[i]);

        final AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("提示");
        // With the flag false, confirm goes through FirstSmsClickListener; with it true, through
        // SecondSmsClickListener. Cancel clears the purchase waits in both cases.
        if (!secondSmsSent[i]) {
            ab.setMessage("购买" + shopItems[i][0] + "，" + shopItems[i][4] + "\n尊敬的用户，您将需要在游戏点击两次确认完成一次扣费，之后会收到两条短信，请不要退出游戏回复短信。点击下一步即同意向1065000000000001发送短信以确认购买示例游戏雷神传说-龙之力量【" + shopItems[i][0] + "】，费用为【" + shopItems[i][3] + "】元，不含通信费，客服【010-00000000】");

            ab.setPositiveButton("确定", new FirstSmsClickListener(this, i));
        } else {
            ab.setMessage("再次点击下一步即同意向1065000000000002发送短信以确认购买示例游戏雷神传说-龙之力量【" + shopItems[i][0] + "】，费用为【" + shopItems[i][3] + "】元，不含通信费，客服【4000000000】");

            ab.setPositiveButton("确定", new SecondSmsClickListener(this, i));
        }

        DialogInterface.OnClickListener dismiss = new ResetFlagsClickListener(this);

        ab.setNegativeButton("取消", dismiss);
        // Only its buttons close it: Back would leave the purchase's waits set, and the game waiting.
        ab.setCancelable(false);

        ab.show();
    }

    public final void showRateDialog() {
        final AlertDialog.Builder ab = new AlertDialog.Builder(instance);

        ab.setMessage("Please rate us, we will give you 30,000 gold, thanks.");

        ab.setPositiveButton("OK", new MarketClickListener(this));

        ab.setNegativeButton("Cancel", new NeutralClickListener(this));
        ab.show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 follows the first message's confirm and has WaitingDismissListener attached. Id 1
        // follows the second message's confirm and has no listener. Any other id returns null.
        // ProgressDialog.show both builds and shows the dialog.
        Dialog dialog = new Dialog(this);
        ProgressDialog progressDialog;
        switch (id) {
        case 0:
            progressDialog = ProgressDialog.show(this, "请稍后", "正在发送短信(这是第一条)，您将会收到外部短信，请不要切出游戏手动回复短信，请直接点击确认即可，稍后将发送第二条短信");
            progressDialog.setOnDismissListener(new WaitingDismissListener(this));
            dialog = progressDialog;
            break;
        case 1:
            progressDialog = ProgressDialog.show(this, "请稍后", "正在发送短信(这是第二条)，您将会收到外部短信，请不要切出游戏手动回复短信，请直接点击确认即可完成付费。");
            dialog = progressDialog;
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(getClass().getName(), "onDestroy");
        gameThread.setActive(false);
        android.os.Process.killProcess(android.os.Process.myPid());
        Log.i("exit", "ok");
        boolean retry = true;
        // Keeps calling join until it returns without an InterruptedException.
        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Passes -1, -1 to playMusic and then pauses the game thread; onResume undoes only the
        // pause.
        GameScreen.instance.playMusic(-1, -1);
        this.surfaceView.getGameThread().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.getGameThread().unpause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The thread keeps its own state instead of writing to outState; onCreate restores it
        // whenever it receives a non-null Bundle.
        gameThread.saveState();
        Log.w(getClass().getName(), "SIS called");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
