/*
 * Hosts a single WebView storefront that loads a fixed home page, limits which hosts it will
 * navigate to, and turns page downloads into APK install prompts. At creation it starts an
 * asynchronous fetch of allowed host suffixes into whiteUrlList, configures the WebView, and shows
 * the license dialog if it has never been accepted. It also clears old files from the app-specific
 * Downloads folder. Downloads run through OkHttp on a background thread, and their progress and
 * removal are posted back to the UI thread. There, two parallel lists of URLs and items drive a
 * status TextView. When a file finishes, the installer is launched with a file URI or a
 * FileProvider URI, depending on the platform version.
 */
package com.example.test.market;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.example.test.market.Receiver.DownloadCompleteReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * One instance owns one WebView, and the whitelist and download bookkeeping belong to that
 * instance. They start empty on each creation and are never persisted.
 */
public class AndroidBuildActivity extends AppCompatActivity {
    private WebView mWebView;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Same object as the activity, assigned in onCreate. It is used for system services and for
     * starting activities, including from the OkHttp callback thread.
     */
    private Context _context;
    private String baseUrl;
    /**
     * Parallel to _downloadItemList: index i in both lists refers to the same download, so every
     * add and remove must touch both at the same index. This list also serves as the duplicate
     * check for new OkHttp downloads.
     */
    private List<String> _downloadUrlList = new ArrayList<>();
    /**
     * Progress records in the order downloads were started. A percent of -1 means the total size
     * is unknown or no bytes have arrived yet.
     */
    private List<DownloadItem> _downloadItemList = new ArrayList<>();


    /**
     * Status view with one line per active download. It is hidden with GONE once the last entry is
     * removed.
     */
    private TextView _textview_download_status;
    /**
     * Host suffixes filled by request(). The list is empty until that response arrives, so
     * navigations before then are judged only by the built-in suffixes in
     * shouldOverrideUrlLoading.
     */
    private List<String> whiteUrlList=new ArrayList<>();
    private String TAG="yangguangshichang";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android_build);
        // The home page host ends with .storefront.example, so links back to it pass the built-in
        // suffix check even with an empty whitelist.
        baseUrl="http://market.storefront.example";
        // The WebView must be found before initWebViewSetting and initSetting use it, and both
        // must run before loadUrl so the first page loads with these settings.
        mWebView = findViewById(R.id.note_wrong_subjects);
        _textview_download_status = findViewById(R.id.textview_download_status);
        _context = this;
        // The whitelist fetch is asynchronous and nothing waits for it; starting it first only
        // gives it a head start over page navigation.
        request();
        initWebViewSetting();
        initSetting(mWebView);
        mWebView.loadUrl(baseUrl);
        // Passing true makes this the startup gate, which is skipped once the user has accepted.
        showLicensePrivacyDialog(true);

        // Deletes every plain file in the app-specific Downloads folder, where both download paths
        // write APKs, so packages from earlier runs do not accumulate. Subdirectories are left in
        // place.
        File downloadPath = _context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (downloadPath.exists() && downloadPath.isDirectory()) {
            File[] files = downloadPath.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].exists() && files[i].isFile()) {
                    files[i].delete();
                }
            }
        }
    }

    
    /**
     * With bCheckFlag true, it returns at once if the stored flag is 1; otherwise it shows a
     * dialog whose decline button finishes the activity and whose accept button stores 1. With
     * false, it is the read-only copy opened from a page link, with a single close button that
     * only dismisses the dialog.
     */
    private void showLicensePrivacyDialog(boolean bCheckFlag) {
        if (bCheckFlag) {
            SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
            if (sharedPreferences.contains("license_privacy_accepted")) {
                // Any stored value other than 1, or no value at all, shows the dialog again.
                if (sharedPreferences.getInt("license_privacy_accepted", 0) == 1) {
                    return;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("使用协议和隐私政策");
        builder.setMessage("APP用户使用服务协议与隐私政策\n\n" +
                "一、特别提示\n" +
                "在此特别提醒您（用户）在注册成为用户之前，请认真阅读本《用户协议》（以下简称“协议”），确保您充分理解本协议中各条款。请您审慎阅读并选择同意或不同意本协议。您的注册、登录、使用等行为将视为对本协议的接受，并同意接受本协议各项条款的约束。本协议约定本APP与用户之间软件服务的权利义务。“用户”是指注册、登录、使用本服务的个人。本协议可由本APP随时更新，更新后的协议条款一旦公布即代替原来的协议条款，恕不再另行通知，用户可在本APP中查阅最新版协议条款。在修改协议条款后，如果用户不接受修改后的条款，请立即停止使用本APP提供的服务，用户继续使用服务将被视为接受修改后的协议。\n\n" +
                "二、账号注册\n" +
                "1、用户在使用本服务前需要注册一个“蓝鲸学堂”账号，服务可以根据用户需求或产品需要对账号注册和绑定的方式进行变更，而无须事先通知用户。\n" +
                "2、用户注册时应当授权蓝鲸学堂及使用其个人信息方可成功注册“蓝鲸学堂”账号。故用户完成注册即表明用户同意服务提取、公开及使用用户的信息。\n" +
                "3、您同意本APP在注册时将允许您的手机号码及手机设备识别码等信息用于注册。\n" +
                "4、在用户注册及使用本服务时，本APP需要搜集能识别用户身份的个人信息以便可以在必要时联系用户，或为用户提供更好的使用体验。本APP搜集的信息包括但不限于用户的姓名、地址，这些信息的使用将受限于第三条用户个人隐私信息保护的约束。\n\n" +
                "三、账户安全\n" +
                "1、用户一旦注册成功，成为本APP的用户，将得到一个用户名和密码，并有权利使用自己的用户名及密码随时登录。\n" +
                "2、用户对用户名和密码的安全负全部责任，同时对以其用户名进行的所有活动和事件负全责。\n" +
                "3、用户不得以任何形式擅自转让或授权他人使用自己的用户名。\n" +
                "4、用户对密码以妥善保管，切勿将密码告知他人，因密码保管不善而造成的所有损失由用户自行承担。\n" +
                "5、如果用户泄漏了密码，有可能导致不利的法律后果，因此不管任何原因导致用户的密码安全受到威胁，应立即与本APP客服人员取得联系，否则后果自负。\n\n" +
                "四、用户声明与保证\n" +
                "1、本条所述内容是指用户使用服务的过程中所制作、上载、复制、发布、传播的任何内容，包括但不限于账号头像、名称、用户说明等注册信息及认证资料，或文字、语音、图片、视频、图文等发送、回复或自动回复消息和相关链接页面，以及其他使用账号或本服务所产生的内容。\n" +
                "2、用户不得利用“蓝鲸学堂”账号或本服务制作、上载、复制、发布、传播如下法律、法规和政策禁止的内容：\n" +
                "(1) 反对宪法所确定的基本原则的；\n" +
                "(2) 危害国家安全，泄露国家秘密，颠覆国家政权，破坏国家统一的；\n" +
                "(3) 损害国家荣誉和利益的；\n" +
                "(4) 煽动民族仇恨、民族歧视，破坏民族团结的；\n" +
                "(5) 破坏国家宗教政策，宣扬邪教和封建迷信的；\n" +
                "(6) 散布谣言，扰乱社会秩序，破坏社会稳定的；\n" +
                "(7) 散布淫秽、色情、赌博、暴力、凶杀、恐怖或者教唆犯罪的；\n" +
                "(8) 侮辱或者诽谤他人，侵害他人合法权益的；\n" +
                "(9) 含有法律、行政法规禁止的其他内容的信息。\n" +
                "3、用户不得利用“蓝鲸学堂”账号或本服务制作、上载、复制、发布、传播如下干扰“服务”正常运营，以及侵犯其他用户或第三方合法权益的内容：\n" +
                "(1) 含有任何性或性暗示的；\n" +
                "(2) 含有辱骂、恐吓、威胁内容的；\n" +
                "(3) 含有骚扰、垃圾广告、恶意信息、诱骗信息的；\n" +
                "(4) 涉及他人隐私、个人信息或资料的；\n" +
                "(5) 侵害他人名誉权、肖像权、知识产权、商业秘密等合法权利的；\n"+
                "(6) 含有其他干扰本服务正常运营和侵犯其他用户或第三方合法权益内容的信息。\n\n"+
                "五、服务的变更、中断、终止\n"+
                "1、鉴于网络服务的特殊性，用户需同意本APP会变更、中断部分或全部的网络服务，并删除(不再保存)用户在使用过程中提交的任何资料，而无须通知用户，也无须对任何用户或任何第三方承担任何责任。\n" +
                "2、本APP需要定期或不定期进行检测或者更新，如因此类情况而造成网络服务在合理时间内的中断，本APP无须为此承担任何责任。\n" +
                "3、在下列情况下，本APP有权终止向用户提供服务：\n" +
                "(1) 用户不得通过程序或人工方式进行刷量或作弊，若发现用户有作弊行为，本APP将立即终止服务；\n" +
                "(2)一旦发现用户提供的数据或信息中含有虚假内容，本APP有权随时终止向该用户提供服务；\n" +
                "(3) 本服务终止或更新时，用户明示不愿意接受新的服务条款；\n" +
                "(4) 以及其他本APP认为需要终止服务的情况；\n" +
                "(5)服务终止后，本APP没有义务为用户保留原账户中或与之相关的任何信息，或转发任何未曾阅读或发送的的信息给用户或第三方。\n\n" +
                "六、免责与赔偿声明\n" +
                "1、若本APP已经明示其服务提供方式发生变更并提醒用户应当注意事项，用户未按要求操作所产生的一切后果由用户自行承担。\n" +
                "2、用户明确同意其使用本APP所存在的风险完全由其自己承担，因其使用本APP而产生的一切后果也由其自己承担。\n" +
                "3、用户同意保障和维护本APP及其他用户的利益，由于用户在使用本APP有违法、不真实、不正当、侵犯第三方合法权益的行为，或用户违反本协议项下的任何条款而给本APP及任何其他第三方造成损失，用户同意承担由此造成的损害赔偿责任。\n\n" +
                "七、隐私声明\n" +
                "1、信息使用\n" +
                "（1）本APP不会向任何人出售或出借用户的个人信息，除非事先得到用户的许可；\n" +
                "（2）本APP亦不允许任何第三方以任何手段收集、编辑、出售或者无偿传播用户的个人信息；任何用户如从事上述活动，一经发现，本APP有权利立即终止与该用户的服务协议，查封其账号；\n" +
                "（3）为达到服务用的目的，本APP可能通过使用用户的个人信息，向用户提供服务，包括但不限于向用户发出产品和服务信息，或者与本APP合作伙伴共享信息以便他们向用户发送有关其产品和服务的信息。\n" +
                "2、信息披露：用户的个人信息将在下述情况下部分或全部被披露：\n" +
                "（1）经用户同意，向第三方披露；\n" +
                "（2）根据法律的有关规定，或者行政或司法机关的要求，向第三方或者行政、司法机构披露；\n" +
                "（3）如果用户出现违反中国有关法律或者网站政策的情况，需要向第三方披露；\n" +
                "（4）为提供用户所要求的产品及服务，而必须和第三方分享用户的个人信息；\n" +
                "（5）其他本APP根据法律或者网站政策认为合适的披露；\n\n" +
                "八、其他\n" +
                "1、本APP郑重提醒用户注意本协议中免除本APP的责任和限制用户权力的条款，请用户仔细阅读，自主考虑风险。未成年人应在法定监护人的陪同下阅读本协议。\n" +
                "2、本协议的效力、解释及纠纷的解决，适用于中华人民共和国法律。若用户和本APP之间发生任何纠纷或争议，首先应友好协商解决，协商不成的，用户同意将纠纷或争议提交本APP住所地有管辖权的人民法院管辖。\n" +
                "3、本协议的任何条款无论因何种原因无效或不具可执行性，其余条款仍有效，对双方具有约束力。\n" +
                "4、本协议最终解释权归蓝鲸学堂运营方所有，并且保留一切解释和修改的权力。\n");
        // Non-cancelable, so neither back nor an outside tap can dismiss the startup dialog
        // without a button choice.
        builder.setCancelable(false);
        if (bCheckFlag) {
            builder.setNegativeButton("暂不同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining stores nothing, so the dialog appears again on the next launch.
                    finish();
                }
            });
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);//实例化
                    SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
                    editor.putInt("license_privacy_accepted", 1);
                    // commit writes synchronously, so the flag is saved before the click handler
                    // returns.
                    editor.commit();//提交修改
                }
            });
        } else {
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        builder.create().show();
    }

    /**
     * Posts to the whitelist endpoint. If the response's "result" field parses to 0, whiteUrlList
     * is replaced with the "data" field, decoded by Gson as a JSON array of strings. The request
     * is tagged with this activity so OkGo can cancel it by that tag.
     */
    private void request() {
        PostRequest<String> request= OkGo.<String>post("http://hd.eduportal.example:8888/storefront_cloudteach/student/api/whiteurllist")
                .tag(this);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Because the list is cleared first, any response that is not a clean success
                // leaves the whitelist empty instead of keeping earlier entries. This covers a
                // non-zero result, a missing field or malformed JSON. A transport error goes to
                // onError and leaves the list unchanged.
                whiteUrlList.clear();
                Log.e("whiteUrlList", "success"+response.body());
                try {
                    JSONObject jsonRoot = new JSONObject(response.body());
                    // "result" is read as a string and then parsed, so a JSON number and a numeric
                    // string are both accepted. A non-numeric value throws and ends in the catch
                    // below.
                    int result = Integer.valueOf(jsonRoot.getString("result"));
                    if (result == 0) {
                        Type listType = new TypeToken<List<String>>() {
                        }.getType();
                        whiteUrlList= new Gson().fromJson(jsonRoot.getString("data"), listType);
                        Log.i("whiteUrlList",String.valueOf(whiteUrlList));
                    }
                }
                catch (Exception exOp) {
                    Log.i("异常", exOp.toString());
                }
            }
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // 输出错误信息
                Log.e("whiteUrlList", "error"+response.body());

            }
        });
    }


    private void initWebViewSetting() {//WebView的初始化配置，包括JS脚本的执行等
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);

    }
    /**
     * 初始化 WebView 参数
     */
    public void initSetting(WebView webView) {
        // Besides zoom and layout, this installs three handlers. The WebViewClient decides every
        // link navigation, the key listener maps back to WebView history, and the download
        // listener hands every download URL to OkHttpClientDownloadPackage.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        //设置尺寸
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http subresources, such as images,
            // that the strict default on Lollipop and later would block.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //重写WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            // Cancelling the handler aborts the load on any certificate error, with no prompt that
            // lets the user continue.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书有误时拒绝加载
                handler.cancel();
            }
            // 当加载的网页需要重定向的时候就会回调这个函数告知我们应用程序是否需要接管控制网页加载，如果应用程序接管，
            // 则返回true,不接管则返回false
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checks each navigation in order. The special license link opens the read-only
                // dialog; a whitelisted host loads in this view; an http(s) URL on a built-in
                // suffix loads in this view; any other scheme is offered to the system. Every
                // branch returns true, so the WebView never navigates on its own, and an http(s)
                // URL matching neither list is not loaded at all.
                Log.i("触发","true=======");
                if (url.equalsIgnoreCase("ruizhi:licenseprivacy")) {
                    showLicensePrivacyDialog(false);
                    return true;
                }

                // 白名单与本站均按主机名匹配；白名单为空（未取到或取失败）时只放行本站
                String host = "." + Uri.parse(url).getHost();
                boolean bWhiteHost = false;
                for (String whiteUrl : whiteUrlList) {
                    bWhiteHost = bWhiteHost || host.endsWith("." + whiteUrl);
                }
                if(bWhiteHost) {
                    Log.i("是否放行","true");
                    view.loadUrl(url);
                    return true;
                }
                else if(url.startsWith("http") || url.startsWith("https")) {
                    // Only these four suffixes are allowed outside the whitelist. Any other
                    // http(s) URL falls through to the final return true and is not loaded.
                    if (host.endsWith(".storefront.example")||host.endsWith(".eduportal.example")|| host.endsWith(".market-storefront.bucket.example") || host.endsWith(".storefront-app.bucket.example")) {
                        view.loadUrl(url);
                        return true;
                    }
                }
                else{
                    // 非 http(s) 链接交给系统处理
                    try{
                        // The URL is handed to whatever app handles ACTION_VIEW for its scheme. If
                        // no app does, the exception is swallowed and the link is ignored.
                        Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }catch(ActivityNotFoundException exOp)
                    {
                    }
                    return true;
                }
                return true;
            }
        });
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes only the back key-down, and only when there is WebView history.
                // Returning false otherwise lets the activity handle back, which closes it on the
                // first page.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode ==KeyEvent.KEYCODE_BACK){
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();
                            return true;
                        }else {
                            return false;
                        }
                    }
                }
                return false;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Log.i("是否点击处理","true=====");
                Log.i("是否调用下载","true=====");
                // Every download the page starts, whatever its MIME type or Content-Disposition,
                // goes through the OkHttp path. That path saves the file with an .apk suffix and
                // opens the installer.
                OkHttpClientDownloadPackage(url);
            }
        });

    }
    /**
     * Opens the app-details screen of the system download provider so the user can re-enable it.
     * If that screen cannot be resolved, it falls back to the general app management list. Other
     * exceptions are only logged.
     */
    public void openPackageManagerDownloadEnabledSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.downloads"));
            _context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e("market", ex.getMessage());
            _context.startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
        } catch (Exception ex) {
            Log.e("market", ex.getMessage());
        }
    }


    private void downloadBySystem(final String url, String contentDisposition, String mimeType) {

        // 指定下载地址
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
// 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
        request.allowScanningByMediaScanner();

// 设置通知的显示类型，下载进行时和完成后显示通知
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // Metered networks are refused. Together with NETWORK_WIFI below, this means the job waits
        // until Wi-Fi is available.
        request.setAllowedOverMetered(false);
        request.setVisibleInDownloadsUi(false);

// 允许漫游状态下下载
        request.setAllowedOverRoaming(true);

// 允许下载的网路类型
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

// 设置下载文件保存的路径和文件名
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        Log.i("fileName:{}", fileName);

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

// 添加一个下载任务
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = downloadManager.enqueue(request);

        Log.i("downloadId:{}", String.valueOf(downloadId));
    }

    /**
     * Returns true when the download provider is in the default or enabled state. It returns false
     * for the three disabled states, or when the lookup throws, as it does for a package that is
     * not installed.
     */
    public boolean isPackageManagerDownloadEnabled() {
        boolean bResult = false;
        try {
            int state = _context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            bResult = state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (Exception ex) {
            Log.e("RZMC", ex.getMessage());
        }
        return bResult;
    }

    /**
     * DownloadManager variant of the APK download. It skips the request if a running job already
     * has the same URI (compared case-insensitively). Otherwise it saves under the URL's last path
     * segment in the app-specific Downloads folder and passes the new ID to
     * DownloadCompleteReceiver.addDownloadID.
     */
    public void downloadPackage(String strUrl) {
        Uri uri = Uri.parse(strUrl);
        DownloadManager dm = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
        boolean bDownloading = false;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            // Only STATUS_RUNNING jobs are checked, so a pending, paused or finished job for the
            // same URL does not block a new request.
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            Cursor cursor = dm.query(query);
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)).equalsIgnoreCase(strUrl)) {
                    bDownloading = true;
                    break;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            // A failed query is only logged and treated as if no duplicate exists.
            Log.e("market", ex.getMessage());
        }
        if (bDownloading) {
            return;
        }
        // Creates the app-specific Downloads folder if it is missing; this is the same folder
        // onCreate clears.
        File targetPath = _context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!targetPath.exists() || !targetPath.isDirectory()) {
            targetPath.mkdirs();
        }
        // The last path segment is used as both the file name and the notification title; for
        // .../files/app.apk it is app.apk.
        String apkName = uri.getLastPathSegment();
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(_context, Environment.DIRECTORY_DOWNLOADS, apkName);
        request.setTitle(apkName);
        request.setVisibleInDownloadsUi(true);
        try {
            long downloadID = dm.enqueue(request);
            Log.i("downloadID-------------", String.valueOf(downloadID));
            DownloadCompleteReceiver.addDownloadID(downloadID);
        } catch (Exception ex) {
            Log.e("market", ex.getMessage());
        }
    }

    /**
     * Downloads strUrl with OkHttp into a uniquely named file, then opens the package installer on
     * it. The URL is registered in the status lists before the request starts and removed on
     * success or on any failure. The duplicate check at the top depends on that removal.
     */
    private void OkHttpClientDownloadPackage(final String strUrl) {
        if (_downloadUrlList.contains(strUrl)) {
            showAlertMessage("错误信息",  "当前网址已在下载列表了");
            return;
        }
        File targetPath = _context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!targetPath.exists() || !targetPath.isDirectory()) {
            targetPath.mkdirs();
        }
        final String fileName;
        final String localFileName;
        final String localFilePath;
        final Uri uri = Uri.parse(strUrl);
        fileName = uri.getLastPathSegment();
        localFileName = uri.getLastPathSegment() + "." + UUID.randomUUID().toString() + ".apk";
        localFilePath = targetPath.getAbsolutePath() + File.separator + localFileName;
        addDownloadItem(strUrl, fileName, localFilePath);
        Request request = new Request.Builder().url(strUrl).build();
        // A new client is created for each download. Its callbacks run on OkHttp's dispatcher
        // thread, so every list or view change inside them is posted with runOnUiThread.
        OkHttpClient okHttpClient = new OkHttpClient();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                ex.printStackTrace();
                Log.i("DOWNLOAD", "download failed");
                runOnUiThread(new Runnable() {
                    public void run() {
                        removeDownloadItem(strUrl);
                        showAlertMessage("错误信息",  fileName + "下载失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    // A non-2xx status is turned into an exception so it follows the same failure
                    // path as I/O errors in the catch below.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length. setDownloadItem then
                    // shows ... instead of a percentage.
                    long totalSize = response.body().contentLength();
                    long actualSize = 0;
                    InputStream is = response.body().byteStream();
                    File file = new File(localFilePath);
                    FileOutputStream fos = new FileOutputStream(file);
                    int len = 0;
                    // Reads in 2048-byte chunks and posts one progress update per chunk.
                    // tempActualSize captures the running count because the Runnable needs an
                    // effectively final value.
                    byte[] buf = new byte[2048];
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        actualSize = actualSize + len;
                        final long tempActualSize = actualSize;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setDownloadItem(strUrl, tempActualSize, totalSize);
                            }
                        });
                    }
                    fos.flush();
                    fos.close();
                    Log.i("DOWNLOAD", "download success");
                    // The entry is removed once the file is fully written, before the installer
                    // opens.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            removeDownloadItem(strUrl);
                        }
                    });
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Uri uri = Uri.fromFile(file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        _context.startActivity(intent);
                    } else {
                        // The authority must match the provider this app declares, and the file
                        // must lie under a path that provider exposes. Otherwise getUriForFile
                        // throws and the download is reported as failed.
                        Uri apkUri = FileProvider.getUriForFile(_context, "com.example.test.market.fileprovider", file);
                        Log.i("MARKET_LOG", "7.0适配后的apkUrl: " + apkUri.toString());
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        _context.startActivity(installIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.i("DOWNLOAD", "download failed");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            removeDownloadItem(strUrl);
                            showAlertMessage("错误信息",  fileName + "下载失败");
                        }
                    });
                }
            }
        });
    }

    /**
     * Sets the percent of the download for strUrl and redraws the whole status text. A URL that is
     * not in the list, such as one already removed, is ignored. For example, 512000 of 2048000
     * bytes gives the line app.apk - 25%, and an unknown total gives app.apk...
     */
    private void setDownloadItem(String strUrl, long actualSize, long totalSize) {
        int resourceIndex = _downloadUrlList.indexOf(strUrl);
        if (resourceIndex == -1) {
            return;
        }
        DownloadItem item = _downloadItemList.get(resourceIndex);
        item.percent = totalSize > 0 ? (actualSize * 100 / totalSize) : -1;
        // The same line format is built in addDownloadItem and removeDownloadItem, so any change
        // to the format must be made in all three.
        int size = _downloadItemList.size();
        String strText = "";
        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                strText += "\n";
            }
            long percent = _downloadItemList.get(i).percent;
            strText += _downloadItemList.get(i).fileName + (percent == -1 ? "..." : (" - " + Long.toString(percent) + "%"));
        }
        _textview_download_status.setText(strText);
        if (_textview_download_status.getVisibility() != TextView.VISIBLE) {
            _textview_download_status.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Appends an entry with percent -1 to both lists at the same index and shows the status view.
     * A URL already present is ignored, which keeps the lists aligned.
     */
    private void addDownloadItem(String url, String fileName, String filePath) {
        if (_downloadUrlList.contains(url)) {
            return;
        }
        _downloadUrlList.add(url);
        DownloadItem item = new DownloadItem();
        item.url = url;
        item.fileName = fileName;
        item.filePath = filePath;
        item.percent = -1;
        _downloadItemList.add(item);
        int size = _downloadItemList.size();
        String strText = "";
        for (int i = 0; i < size; ++i) {
            if (i > 0) {
                strText += "\n";
            }
            long percent = _downloadItemList.get(i).percent;
            strText += _downloadItemList.get(i).fileName + (percent == -1 ? "..." : (" - " + Long.toString(percent) + "%"));
        }
        _textview_download_status.setText(strText);
        if (_textview_download_status.getVisibility() != TextView.VISIBLE) {
            _textview_download_status.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Removes the same index from both lists. When the last entry goes, the text is cleared and
     * the view hidden; otherwise the remaining lines are redrawn.
     */
    private void removeDownloadItem(String strUrl) {
        int resourceIndex = _downloadUrlList.indexOf(strUrl);
        if (resourceIndex > -1) {
            _downloadUrlList.remove(resourceIndex);
            _downloadItemList.remove(resourceIndex);
            String strText = "";
            if (_downloadItemList.isEmpty()) {
                _textview_download_status.setText(strText);
                _textview_download_status.setVisibility(TextView.GONE);
                return;
            }
            int size = _downloadItemList.size();
            for (int i = 0; i < size; ++i) {
                if (i > 0) {
                    strText += "\n";
                }
                long percent = _downloadItemList.get(i).percent;
                strText += _downloadItemList.get(i).fileName + (percent == -1 ? "..." : (" - " + Long.toString(percent) + "%"));
            }
            _textview_download_status.setText(strText);
            if (_textview_download_status.getVisibility() != TextView.VISIBLE) {
                _textview_download_status.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * Shows a non-cancelable message whose single close button just dismisses it. Failures on the
     * download thread reach this method through runOnUiThread, because dialogs must be shown on
     * the UI thread.
     */
    private void showAlertMessage(String strTitle, String strMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strTitle);
        builder.setMessage(strMessage);
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }
}
