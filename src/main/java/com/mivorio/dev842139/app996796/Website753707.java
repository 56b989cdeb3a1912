/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra or a default URL
 * from resources, and routes each link it follows. Special schemes (tel, sms, mailto, geo, market,
 * vnd.youtube and app URIs) leave the WebView through intents, while ordinary pages load in place.
 * PageViewClient records the last handled URL in lastUrl and the last started non-blank page in
 * reloadUrl, which the refresh item, the offline dialog's Retry button and the about:blank
 * fallback reuse. ChromeClient parks a page's geolocation prompt in geoCallback and geoOrigin
 * until onRequestPermissionsResult answers it under request code 1. Lifecycle callbacks pause and
 * resume the WebView and cookie syncing, and set resumed so the offline dialog only appears while
 * the activity is in the foreground.
 */
package com.mivorio.dev842139.app996796;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website753707 extends MivorioActivity {
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * theme.
	 */
	private static MivorioActivity.ThemeSupportChecker themeSupportChecker;
	/**
	 * Requested together under request code 1, which onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions;
	MenuItem itemRefresh;
	/**
	 * Last URL whose load started, excluding about:blank; refresh and Retry load it, and
	 * showOfflineDialog only reacts to failures of this URL.
	 */
	private String reloadUrl;
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed;
	WebView webView;
	int accentColor = -1;
	private int defaultIndex = -1;
	/**
	 * When true, sms links and any non-internal link go through the external-handler branch of
	 * handleUrl instead of loading here.
	 */
	private boolean useExternalHandler = false;
	/**
	 * Lets onCreateOptionsMenu start the spinner when the menu is built after a page has already
	 * begun loading.
	 */
	private boolean loading = false;
	/**
	 * While false the WebView setting stays off and every page prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation prompt, kept until the asynchronous permission result arrives.
	 */
	private android.webkit.GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	static {
		locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
		themeSupportChecker = new MivorioActivity.ThemeSupportChecker();
	}

	// Invokes a no-argument WebView method by name, ignoring it when unavailable
	private void callWebViewMethod(String methodName) {
		try {
			if (webView != null) {
				java.lang.reflect.Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			}
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Expanding the refresh action view serves as the loading indicator; before the menu is
	 * inflated there is no item and nothing happens.
	 */
	protected final void startRefreshAnimation() {
		if (itemRefresh != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(itemRefresh);
		}
	}

	final class ChromeClient
	extends WebChromeClient {

		@Override
		public final void onExceededDatabaseQuota(String url, String identifier,
				long quota, long estimatedSize,
				long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate, e.g. an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				// Check for perms
				boolean perm = false;
				// Both fine and coarse location must be granted before the page is allowed.
				if((android.support.v4.content.ContextCompat.checkSelfPermission(Website753707.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
						(android.support.v4.content.ContextCompat.checkSelfPermission(Website753707.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					perm = true;
				}
				if(perm) {
					// The last argument false means the decision is not remembered, so the page is
					// asked again next time.
					callback.invoke(origin, true, false);
				} else {
					geoCallback = callback;
					geoOrigin = origin;
					// Show a rationale dialog first when the system asks for one
					boolean showDialog = false;
					if(ActivityCompat.shouldShowRequestPermissionRationale(Website753707.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website753707.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						showDialog = true;
					}
					if (showDialog) {
						String msg = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Request code 1 is the one onRequestPermissionsResult checks
									// before answering the parked callback.
									ActivityCompat.requestPermissions(Website753707.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Website753707.this)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, clickListener)
						.setNegativeButton(android.R.string.cancel, clickListener)
						.setOnCancelListener(cancelListener)
						.create().show();
					} else {
						ActivityCompat.requestPermissions(Website753707.this, locationPermissions, 1);
					}
				}
			} else {
				// Geolocation is disabled for this screen, so the origin is refused.
				callback.invoke(origin, false, false);
			}
		}
	}

	final class PageViewClient extends WebViewClient {
		/**
		 * Starts empty; the about:blank fallback in handleUrl re-sends whatever this holds.
		 */
		String lastUrl = "";

		private void showOfflineDialog(final WebView view, String url) {
			// Only a failure of the main page URL (equal to reloadUrl) reacts; e.g. a failing
			// image URL differs from reloadUrl and is ignored.
			if (!(reloadUrl == null || !reloadUrl.equals(url))) {
				// Replaces the error page with a blank one; onPageFinished then clears the history
				// for it.
				view.loadUrl("about:blank");
				// Showing a dialog while paused or finishing is skipped.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website753707.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							if (reloadUrl != null) {
								view.loadUrl(reloadUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Records the URL even when no activity handles it, and reports whether one was started.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * An errorStringId of 0 suppresses the toast on failure.
		 */
		private boolean launchIntent(String action, Uri data, int errorStringId) {
			lastUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorStringId != 0) {
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load.
		 * Checks run in order, so app URIs win over every scheme test; e.g. "tel:123" becomes an
		 * ACTION_DIAL intent and the WebView stays on its page.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriHelper.isAppUri(uri)) {
				if (IntentHelper.openAppUri(Website753707.this, uri)) {
					lastUrl = uri.toString();
					return true;
				}
				// Even on failure it returns true, so the WebView never tries to render the app
				// URI.
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.describe(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The launch result is ignored; the WebView is kept off tel links whether or not a
				// dialer exists.
				launchIntent(Intent.ACTION_DIAL, UriRewriter.rewrite(UriHelper.toPhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(UriRewriter.rewrite(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				String externalUrl = null;
				Uri externalUri = null;
				try {
					// Internal links stay in the WebView and only update lastUrl.
					if (UriHelper.isInternal(uri)) {
						lastUrl = url;
						return false;
					}
					externalUri = UriRewriter.rewriteExternal(uri);
					externalUrl = externalUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), externalUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = externalUrl;
					return true;
				} catch (Exception e) {
					String message;
					if (UriHelper.isInternal(uri)) {
						message = getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.describe(uri)));
					} else if (externalUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.describe(externalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = externalUrl;
						return true;
					} else {
						message = getString(R.string.failed_to_open_url, UriHelper.describe(uri));
					}
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else {
				// Navigating to about:blank replays lastUrl: an outside-scheme link is handed out
				// again, anything else is reloaded here, and the blank page itself is never
				// loaded.
				if ("about:blank".equalsIgnoreCase(url)) {
					uri = Uri.parse(lastUrl);
					boolean handledOutside = uri != null && ("mivorio".equals(uri.getScheme()) || "tel".equals(uri.getScheme()) || "mailto".equals(uri.getScheme()) || "geo".equals(uri.getScheme()) || "market".equals(uri.getScheme()) || "vnd.youtube".equals(uri.getScheme()) || "sms".equals(uri.getScheme()) || "smsto".equals(uri.getScheme()));
					if (handledOutside) {
						handleUrl(view, uri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				}
				lastUrl = url;
				return false;
			}
		}

		/**
		 * API 24+ entry point; both overloads funnel into handleUrl.
		 */
		@TargetApi(24)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed and recorded as an empty lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url != null ? url : "";
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}

		@Override
		public final void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps the retry target intact after showOfflineDialog blanks
			// the view.
			if (!url.equals("about:blank")) {
				reloadUrl = url;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if (itemRefresh != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(itemRefresh);
			}
			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Drops the whole back history once the blank page finishes, so canGoBack in
				// onKeyDown turns false.
				view.clearHistory();
			}
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Both error overloads funnel into showOfflineDialog, which filters by reloadUrl.
			showOfflineDialog(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the crash is handled so the app process survives;
			// webView becomes null, and the null checks in onKeyDown, refresh, state saving and
			// callWebViewMethod then skip it.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website753707_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		// The parent screen counts as reachable only when the checker reports "material" support.
		return themeSupportChecker.isSupported(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// -1 marks a colour that has not yet been resolved.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		setToolbarTitle(R.string.Website753707_activity_title);
		// Creates the sync manager that onResume, onPause and onPageFinished later fetch with
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are stored under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content and third-party cookies are configured only on API 21 and later.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all zoom settings; on-screen controls stay hidden while pinch zoom
		// follows zoomEnabled.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to a viewer for the MIME type, then to IntentHelper.openUrl, and a
		// toast appears only when both find no activity.
		webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String contentDisposition, String mimeType, String encoding, long size) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					try { IntentHelper.openUrl(webView.getContext(), url); } catch (ActivityNotFoundException e2) { Toast.makeText(Website753707.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show(); }
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev842139.app996796.NAVIGATION_PAGE");
		}

		// A page extra rejected by isAssetPage is discarded, falling back to restore or the
		// default URL.
		if (page != null && !page.equals("") && !isAssetPage(page)) {
			page = "";
		}

		if (page == null || page.equals("")) {
			// Saved WebView state is restored only when no page was requested; a fresh start loads
			// the default URL from resources.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website753707_webview_content));
			}
		} else {
			webView.loadUrl("file:///android_asset/Website753707" + page);
		}

		findViewById(R.id.contentAdLayout);
		int placement = AdConfig.Placement.value;
		AdManager.loadAds();
	}

	// Accepts only page names whose path has no parent-directory segments
	private static boolean isAssetPage(String page) {
		// Uri.getPath decodes percent escapes, so "%2E%2E" is caught too; "/a/../b" yields a ".."
		// segment and is rejected, while "/docs/a.html" passes.
		String path = Uri.parse("file:///android_asset/Website753707" + page).getPath();
		if (path == null) {
			return false;
		}
		for (String segment : path.replace('\\', '/').split("/")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Stored so the page callbacks can animate it; a load already in progress starts the
		// spinner now.
		itemRefresh = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		int placement = AdConfig.Placement.value;
		AdManager.loadAds();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and falls back to the default handling when
		// there is none.
		if (keyCode != KeyEvent.KEYCODE_BACK || webView == null || !webView.canGoBack()) {
			return super.onKeyDown(keyCode, event);
		}
		webView.goBack();
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh) {
			return super.onOptionsItemSelected(item);
		}
		if (webView != null) {
			// reloadUrl is preferred over reload because after a failure the current page is
			// about:blank.
			if (reloadUrl != null) {
				webView.loadUrl(reloadUrl);
			} else {
				webView.reload();
			}
		}
		return true;
	}

	public void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
		// Only request code 1 with a parked prompt is answered here; anything else goes to the
		// superclass.
		if((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
			boolean allGranted = false;
			// An empty result array, as from an interrupted request, counts as denied.
			if(grantResults.length > 0) {
				allGranted = true;
				for(int result : grantResults) {
					if(result != PackageManager.PERMISSION_GRANTED) {
						allGranted = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, allGranted, false);
			// Cleared so a later result cannot answer the same prompt twice.
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, perms, grantResults);
		}
	}

	public void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saved history lets onCreate restore the WebView when no page extra is given.
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
