/*
 * Fetches an HTML page in the background and shows it in a WebView. onCreateView inflates the
 * layout and calls loadWebView, which picks a URL string resource by device type and starts a
 * Downloader. Its finished callback reads the whole stream and hands the text to showInfoPage for
 * rendering.
 */
package ru.pelnevia.magazinecatalog.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import ru.telrador.calendar.uvtd.R;
import ru.rensalor.http.Downloader;
import ru.rensalor.ui.fragment.Fragment;
import ru.pelnevia.magazine3.MyApplication;

public class InfoFragment extends Fragment {
	private WebView webview;
	private View view;
	private android.widget.RelativeLayout.LayoutParams lparams;
	@Override
	public boolean backPressed() {
		return false;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void setActionBar(ru.rensalor.ui.widget.ActionBar action_bar) {
		super.setActionBar(action_bar);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		lparams = (android.widget.RelativeLayout.LayoutParams)container.getLayoutParams();
		view = inflater.inflate(R.layout.info_fragment, container, false);
		webview = (WebView)view.findViewById(R.id.info_view);
		loadWebView();
		setActionBar(action_bar);
		if (MyApplication.isTablet()) {
			// On tablets the current configuration is passed through onConfigurationChanged at
			// creation, the same path a runtime change takes.
			onConfigurationChanged(getActivity().getResources().getConfiguration());
		}
		return view;
	}
	
	protected void loadWebView() {
		String url_res_id = "";
		if (MyApplication.isTablet()) {
			url_res_id = "info_url";
		} else {
			url_res_id = "normal_info_url";		
		}
		// The resource is looked up by name at runtime, so both names must exist as string
		// resources in the app package, or getIdentifier returns 0 and getString throws.
		String url = getActivity().getString(getActivity().getResources().getIdentifier(url_res_id, "string", getActivity().getPackageName()));
		Downloader downloader = new Downloader(getActivity(), new Downloader.Handler() {

			@Override
			public void started() {
			}

			@Override
			public void error(String msg) {
			}

			@Override
			public void finished(InputStream in) {
				// Lines are joined without separators, and a read failure is swallowed, so
				// whatever was read before it is still shown.
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				StringBuilder total = new StringBuilder();
				String line;
				try {
					while ((line = r.readLine()) != null) {
					    total.append(line);
					}
				} catch (IOException e) {
				}
				showInfoPage(total);
			}
			
			
		}, Downloader.METHOD_GET, url, "", Downloader.TYPE_CACHE_ALWAYS, 600, true);
		downloader.execute();
		
		
	}

	protected void showInfoPage(StringBuilder total) {
		webview.setVisibility(WebView.VISIBLE);
		// Relative links and images in the page resolve against the app's assets folder.
		webview.loadDataWithBaseURL("file:///android_asset/", total.toString(), "text/html", "utf8", "");
	}
}
