/*
 * Shows an HTML page in a WebView, titles the action bar after the kind of page, and lets the user
 * switch between the about and help pages from the menu. The file name and the page kind come from
 * the arguments, or from saved state after re-creation. onSaveInstanceState writes them back, so a
 * page chosen from the menu comes back after re-creation. onViewCreated finds the WebView and
 * onActivityCreated configures and loads it, so setupWebviewBrowser depends on the view step
 * having run first. About and help pages are read from the bundled assets under html/; other kinds
 * load htmlContent when it is non-empty, and otherwise treat htmlFile as a URL.
 */
package com.fenrelix.AmharicBible.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fenrelix.AmharicBible.Helpers.UiThreadTaskHandler;
import com.fenrelix.AmharicBible.MainActivity;
import com.fenrelix.AmharicBible.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class WebViewFragment extends Fragment {

    /**
     * Used both for the argument bundle and for saved state, so either source restores the same
     * two fields.
     */
    private final String urlIdKey = "url";
    private final String infoIdKey = "info";

    private WebView mWebView;

    /**
     * For about and help this is an asset file name such as "help.html"; for other kinds it is the
     * address passed to loadUrl.
     */
    private String htmlFile;
    /**
     * Compared with "search", "about" and "help". onOptionsItemSelected rewrites it from the menu
     * title.
     */
    private String infoType;
    private String htmlContent;

    public static WebViewFragment newInstance(String htmlFileName, String infoType) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString(fragment.urlIdKey, htmlFileName);
        bundle.putString(fragment.infoIdKey, infoType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence, so the page the menu switched to comes back. The
        // arguments give the first page.
        if (savedInstanceState != null) {
            htmlFile = savedInstanceState.getString(urlIdKey);
            infoType = savedInstanceState.getString(infoIdKey);
        } else if (getArguments() != null) {
            Bundle bundle = getArguments();
            htmlFile = bundle.getString(urlIdKey);
            infoType = bundle.getString(infoIdKey);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page currently shown, which can differ from the arguments after a menu switch.
        outState.putString(urlIdKey, htmlFile);
        outState.putString(infoIdKey, infoType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView = view.findViewById(R.id.webview_content);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onViewCreated because it needs the activity's action bar; by
        // now mWebView has been found.
        setupWebviewBrowser();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Returns early when the fragment is detached or has no action bar. Otherwise it hides the
        // toolbar and bottom bar for this screen.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || activity.getSupportActionBar() == null) return;

        // set up the action bar and hide the toolbar and the bottom bar for this fragment
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setIcon(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        activity.handleToolbarAndMenuVisibility(false);
        activity.setBottomToolbarVisibility(false);
    }

    private void setupWebviewBrowser() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) return;

        // Stays "Help" when infoType matches none of the cases below.
        String title = "Help";
        switch (infoType) {
            case "search":
                title = this.getString(R.string.search);
                break;
            case "about":
                title = this.getString(R.string.menu_about);
                break;
            case "help":
                title = this.getString(R.string.menu_help);
                break;
        }


        actionBar.setTitle("ExampleOrg: " + title);
        actionBar.setSubtitle("Example Fellowship Outreach");
        mWebView.getSettings().setBuiltInZoomControls(true);
        // JavaScript is enabled so pages can run scripts. Their alerts are shown as dialogs by
        // MyWebChromeClient.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setDisplayZoomControls(false);

        // display the bundled html page for the about/help sections, otherwise the html content
        // or the given url
        if (infoType.equals("about") || infoType.equals("help")) {
            // The asset is read into a string and loaded with the asset folder as base URL, so
            // relative links and images in the page resolve inside the bundled assets.
            String htmlString = getHtmlFromAsset("html/" + htmlFile);
            mWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null);
        } else if (htmlContent != null && htmlContent.length() > 0) {
            // Wraps the content in a 16pt block followed by a line break and a non-breaking space.
            // The field itself is overwritten with the wrapped text.
            htmlContent = "<div style='font-size:16pt;'>" + htmlContent + "</div><br>&nbsp;";
            mWebView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "utf-8", null);
        } else {
            // For any other kind with no content, htmlFile is loaded as a full URL.
            mWebView.loadUrl(htmlFile);
        }
    }

    /**
     * Reloads the page after the menu has changed infoType and htmlFile. It repeats the about/help
     * branch of setupWebviewBrowser, titling the page help unless infoType is "about". It returns
     * without loading anything when there is no action bar.
     */
    private void loadAboutHelp() {
        final Fragment fragment = this;

        MainActivity activity = (MainActivity) getActivity();
        final ActionBar actionBar = activity != null && activity.getSupportActionBar() != null ?
                activity.getSupportActionBar() : null;
        if (actionBar == null) return;

        UiThreadTaskHandler.runUiTask(new Runnable() {
            @Override
            public void run() {
                String title = fragment.getString(R.string.menu_help);
                if (infoType.equals("about")) title = fragment.getString(R.string.menu_about);
                actionBar.setTitle("ExampleOrg: " + title);
                actionBar.setSubtitle("Example Fellowship Outreach");
                String htmlString = getHtmlFromAsset("html/" + htmlFile);
                mWebView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null);
            }
        }, 0);
    }

    /**
     * Reads the asset line by line and joins the lines without line breaks, so "<p>a" and "b</p>"
     * become "<p>ab</p>". It returns a placeholder heading when detached, and null when the asset
     * cannot be opened or read.
     */
    private String getHtmlFromAsset(String filePath) {
        FragmentActivity activity = getActivity();
        if (activity == null) return "<h1>NO DATA FOUND</h1>";

        String result = null;
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = activity.getAssets().open(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            result = sb.toString();
        } catch (IOException e) {
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_view_menu, menu);
        MenuItem item = menu.findItem(R.id.web_view_help);
        // The entry offers the other page: "Help" on the about page and "About" on any other.
        item.setTitle(infoType.equals("about") ? "Help" : "About");
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.web_view_help) {
            // The lowercased menu title becomes the new page kind, so "About" gives infoType
            // "about" and htmlFile "about.html". Locale.US keeps the lowercasing the same on every
            // device locale. The title is then flipped so the item offers the page just left.
            infoType = item.getTitle().toString().toLowerCase(Locale.US);
            htmlFile = infoType + ".html";
            item.setTitle(infoType.equals("about") ? "Help" : "About");
            loadAboutHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Keeps navigation inside this WebView. Both overloads load the address themselves and return
     * true, so links do not open in another app.
     */
    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            mWebView.loadUrl(url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            mWebView.loadUrl(uri.toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    class MyWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setTitle("Attention")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

}
