/*
 * Helpers that act on an Activity's window and on the Unity SurfaceView. setSecure toggles
 * FLAG_SECURE on the window. The other two methods find the surface by following the first child
 * from the content view down to a leaf. setUnitySurfaceViewSecure then applies the secure setting
 * to that surface.
 */
package jp.valrotra.quaunity.base;

import android.app.Activity;
import android.os.Build;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * スクリーン周りで面倒なことをするclass<BR>
 */
public class ScreenUtil {
    private ScreenUtil() {

    }

    public static void setSecure(final Activity activity, final boolean isSecure) {
        // The flag change goes through runOnUiThread so the window is only touched on the UI
        // thread; when called from another thread, it takes effect later.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window window = activity.getWindow();
                if (isSecure) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }

    /**
     * コンテンツビューの最初の子を辿って Unity の SurfaceView を取得します<BR>
     * 見つからない場合は null を返します
     */
    public static SurfaceView getUnitySurfaceView(Activity activity) {
        View activityRoot = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // 下に辿っていきUnityのViewを取得します
        View findView = ((ViewGroup) activityRoot).getChildAt(0);
        // The walk descends only through child 0. For content > FrameLayout > SurfaceView it stops
        // at the SurfaceView, which is not a ViewGroup. An empty ViewGroup, or a content view with
        // no children, ends the walk on a non-SurfaceView and leads to null.
        while (findView instanceof ViewGroup && ((ViewGroup) findView).getChildCount() != 0) {
            findView = ((ViewGroup) findView).getChildAt(0);
        }
        // 対象がSurfaceViewだったら返します
        if (findView instanceof SurfaceView) {
            return (SurfaceView) findView;
        }

        return null;
    }

    /**
     * Unity の SurfaceView のセキュア設定を切り替えます
     *
     * @param activity activity
     * @param isSecure セキュア
     */
    public static void setUnitySurfaceViewSecure(Activity activity, boolean isSecure) {
        // SurfaceView.setSecure exists from API 17, so older devices return without changing
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return;
        }
        View activityRoot = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // 下に辿っていきUnityのViewを取得します
        View findView = ((ViewGroup) activityRoot).getChildAt(0);
        while (findView instanceof ViewGroup && ((ViewGroup) findView).getChildCount() != 0) {
            findView = ((ViewGroup) findView).getChildAt(0);
        }
        // 対象がSurfaceViewだったらSecureを設定します
        if (findView instanceof SurfaceView) {
            ((SurfaceView) findView).setSecure(isSecure);
        }
    }
}
