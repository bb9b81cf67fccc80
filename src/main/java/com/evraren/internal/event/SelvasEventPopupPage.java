/*
 * Shows a web page in a full-screen translucent dialog whose layout and view ids are looked up by
 * name in the host activity's package. It reports to a listener: onLoad after each main page
 * finishes or fails, and onFinish when the user closes it with the close button, the checkbox row
 * or back. After onFinish the listener is set to null, so a close reports at most once and later
 * page events report nothing. Links on the page's own host load in the dialog, and other links go
 * to an external viewer. Two JavaScript bridges let the page open content through the Selvas
 * singleton or with an external intent.
 */
package com.evraren.internal.event;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evraren.api.Selvas;
import com.evraren.api.SelvasString;

import org.json.JSONObject;

public class SelvasEventPopupPage extends Dialog implements ISelvasEventPage {

    public static final String TAG = "EventPopupPage";

    /**
     * Host activity used to look up resources, copy window UI flags, build alert dialogs and start
     * external intents.
     */
    private final Activity mActivity;
    // page url
    private final String mUrl;
    // check box 체크 여부
    private final boolean mIsCheckedShowOption;
    // 체크 박스 보여 주는 유무. false일 경우 check box 가 보이지 않음.
    private final boolean mIsShowOption;
    /**
     * Passed back unchanged in every onLoad and onFinish call, so the listener can tell which
     * banner reported.
     */
    private final int mBannerId;

    /**
     * Not final: each close path nulls it after calling onFinish, and every callback checks for
     * null before use.
     */
    private SelvasEventPopupListener mListener;

    /**
     * Assigned in onCreate and may be null if the layout has no checkbox view; onBackPressed
     * checks for that.
     */
    private CheckBox mCheckBox;
    /*
     * 체크박스 텍스트 클릭시 체크박스 상태 수정 리스너
     */
    private final View.OnClickListener mChkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the checkbox row forces the box on and closes at once, so this path always
            // reports true as the checkbox state.
            mCheckBox.setChecked(true);

            if (mListener != null) {
                mListener.onFinish(mBannerId, mCheckBox.isChecked(), false);
                mListener = null;
            }

            dismiss();
        }
    };

    /*
     * 닫기 버튼 클릭시 팝업페이지 종료 리스너
     */
    private final View.OnClickListener mCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checkbox state is reported only when the option row is shown; otherwise false is
            // reported, even if the box was set checked at construction.
            if (mIsShowOption) {
                if (mListener != null) {
                    mListener.onFinish(mBannerId, mCheckBox.isChecked(), false);
                }
            } else {
                if (mListener != null) {
                    mListener.onFinish(mBannerId, false, false);
                }
            }
            mListener = null;

            dismiss();
        }
    };

    public SelvasEventPopupPage(Activity activity, final String url, final int bannerId, boolean isCheckedShowOption,
                         boolean isShowOption, final SelvasEventPopupListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        mActivity = activity;
        mUrl = url;
        mBannerId = bannerId;
        mIsCheckedShowOption = isCheckedShowOption;
        mIsShowOption = isShowOption;
        mListener = listener;
    }

    @Override
    public void setVisibility(final boolean visible, int delay) {
        // The Handler binds to the calling thread's looper, so call this on the main thread. The
        // wait is delay × 150 ms (delay 2 gives 300 ms). A delay of 0 still posts, so the change
        // runs after the current message, such as onCreate, has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Total 을 if 조건 걸어서 visibility 처리
                RelativeLayout total = (RelativeLayout) findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_total", "id", mActivity.getPackageName()));
                ProgressBar pb = (ProgressBar) findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_progressbar", "id", mActivity.getPackageName()));
                // INVISIBLE rather than GONE keeps the layout in place, so switching between
                // content and progress bar does not resize the dialog.
                if (visible) {
                    total.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.INVISIBLE);
                } else {
                    total.setVisibility(View.INVISIBLE);
                    pb.setVisibility(View.VISIBLE);
                }
            }
        }, delay * 150L);
    }

    @SuppressLint("NewApi")
    private void copySystemUiVisibility() {
        // Copies the activity's system UI flags (for example fullscreen or immersive) to the
        // dialog's decor view so the system bars look the same when the dialog opens; this runs
        // only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            getWindow().getDecorView().setSystemUiVisibility(mActivity.getWindow().getDecorView().getSystemUiVisibility());
    }

    /**
     * The window is made not focusable while it is shown so that it does not take focus and reset
     * the system UI flags copied just before. The flag is cleared afterwards so the dialog can
     * receive touch and key input such as back.
     */
    @Override
    public void show() {
        // Set the dialog to not focusable.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Copy the activity's system UI visibility flags to the dialog window
        copySystemUiVisibility();

        // Show the dialog
        super.show();

        // Clear the not focusable flag from the window
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved by name at runtime; the same lookup pattern is used for every view below.
        setContentView(mActivity.getResources().getIdentifier("se_event_popup_dialog", "layout", mActivity.getPackageName()));

        // Starts with the progress bar visible and the content hidden. Only a later
        // setVisibility(true, …) call, which this class never makes, shows the content.
        setVisibility(false, 0);

        // get webview
        final WebView webView = (WebView) findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_webview", "id", mActivity.getPackageName()));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every page that finishes, including later same-host pages, so the
                // listener can get onLoad(true) more than once.
                if (mListener != null) {
                    mListener.onLoad(SelvasEventPopupPage.this, mBannerId, true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true stops the WebView's own navigation and lets loadOrOpenInBrowser
                // choose. This overload serves older API levels; the request-based overload below
                // is used on newer ones.
                loadOrOpenInBrowser(webView, url);
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                loadOrOpenInBrowser(view, url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older error callback reports failure for any error. Clearing history drops
                // the failed entry from the back stack.
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (mListener != null) {
                    mListener.onLoad(SelvasEventPopupPage.this, mBannerId, false);
                }
                view.clearHistory();
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures are reported, so a failed image or script does not mark
                // the popup as failed.
                if (mListener != null && request.isForMainFrame()) {
                    mListener.onLoad(SelvasEventPopupPage.this, mBannerId, false);
                }
                view.clearHistory();
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint({"NewApi", "InlinedApi"})
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // A JavaScript alert is shown as a native dialog that cannot be cancelled, so the
                // page stays blocked until OK confirms the result.
                new AlertDialog.Builder(mActivity, android.R.style.Theme_DeviceDefault_Dialog)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Exposed to page scripts under the names "banner" and "hubBridge". JavaScript interface
        // methods are called on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new EventBannerObj(), "banner");
        webView.addJavascriptInterface(new HubBridgeObj(), "hubBridge");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        webView.setVerticalScrollBarEnabled(false);// 수직 스크롤 없음
        webView.setHorizontalScrollBarEnabled(false);// 수평 스크롤 없음
        // Loaded only after the clients, bridges and settings are set, so they apply to the first
        // page.
        webView.loadUrl(mUrl);// 웹뷰 실행

        // 닫기 버튼
        RelativeLayout closeButtonLayout = (RelativeLayout) findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_close_btn_layout", "id", mActivity.getPackageName()));
        // The layout and the button share one listener, so a tap on either area closes the dialog
        // the same way.
        closeButtonLayout.setOnClickListener(mCloseClickListener);
        ImageButton closeButton = (ImageButton) findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_close_btn", "id", mActivity.getPackageName()));
        closeButton.setOnClickListener(mCloseClickListener);

        // 체크박스
        mCheckBox = (CheckBox) findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_checkbox", "id", mActivity.getPackageName()));
        if (mCheckBox != null) {
            mCheckBox.setChecked(mIsCheckedShowOption);
        }

        // 체크박스 레이아웃 처리
        RelativeLayout chkBoxLayout = (RelativeLayout) findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_layout", "id", mActivity.getPackageName()));
        RelativeLayout chkTouchBoxLayout = (RelativeLayout) findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_touch_layout", "id", mActivity.getPackageName()));
        // The touch listener is attached only when the option is shown. When it is hidden the row
        // stays invisible and does nothing.
        if (mIsShowOption) {
            chkBoxLayout.setVisibility(View.VISIBLE);
            chkTouchBoxLayout.setOnClickListener(mChkBoxClickListener);
        } else {
            chkBoxLayout.setVisibility(View.INVISIBLE);
        }

        // 체크박스 텍스트 설정
        TextView checkBoxText = (TextView) findViewById(mActivity.getResources().getIdentifier("evraren_event_popup_checkbox_text", "id", mActivity.getPackageName()));
        checkBoxText.setText(SelvasString.getString(35));
    }

    /**
     * A link within the popup page's own host opens in the popup, which holds the JavaScript
     * bridges; any other opens in the browser.
     */
    private void loadOrOpenInBrowser(WebView webView, String url) {
        // Hosts are compared without regard to case. A URL with no host, or with a host different
        // from the popup URL's host, is sent to an ACTION_VIEW intent, so it never loads in the
        // view that holds the bridges.
        String host = Uri.parse(url).getHost();
        if (host != null && host.equalsIgnoreCase(Uri.parse(mUrl).getHost())) {
            webView.loadUrl(url);
        } else {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same reporting rule as the close button, but also needs the checkbox to exist.
        // The listener is cleared before super.onBackPressed cancels the dialog.
        if (mIsShowOption && mCheckBox != null) {
            if (mListener != null) {
                mListener.onFinish(mBannerId, mCheckBox.isChecked(), false);
            }
        } else {
            if (mListener != null) {
                mListener.onFinish(mBannerId, false, false);
            }
        }
        mListener = null;
        super.onBackPressed();
    }

    /**
     * EventBannerObj
     * 웹페이지에서 Evraren 를 호출해야 할때 사용하는 Javascript interface class method 를 모은 클래스
     */
    private class EventBannerObj {
        /**
         * Opens article id through the Selvas singleton. The outcome is ignored because both
         * callbacks are empty, and nothing happens if the singleton is not available.
         */
        @JavascriptInterface
        public void getArticle(int id) {
            Selvas instance = Selvas.getInstance();
            if (instance != null) {
                instance.showArticleContentPage(0, id, new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int action, int errorCode, JSONObject resultDatas) {

                    }

                    @Override
                    public void onError(int action, int errorCode, JSONObject resultDatas) {

                    }
                });
            }
        }

        /**
         * Opens url in the SDK's web page, attached to the host activity; as with getArticle, the
         * result is ignored.
         */
        @JavascriptInterface
        public void getUrl(String url) {
            Selvas instance = Selvas.getInstance();
            if (instance != null) {
                instance.showWebURLPage(mActivity, url, new Selvas.SelvasResponseListener() {
                    @Override
                    public void onSuccess(int action, int errorCode, JSONObject resultDatas) {

                    }

                    @Override
                    public void onError(int action, int errorCode, JSONObject resultDatas) {

                    }
                });
            }
        }
    }

    private class HubBridgeObj {
        /**
         * Accepts calls from the page without doing anything, so a script that calls invoke gets
         * no error.
         */
        @JavascriptInterface
        public void invoke(String functionName, String context) {
        }

        @JavascriptInterface
        public void agreeDetailApi(String urlLink) {
            // Opens whatever URL the page passes with an ACTION_VIEW intent from the host
            // activity; the URL is not checked first.
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(urlLink));
            mActivity.startActivity(urlIntent);
        }
    }
}
