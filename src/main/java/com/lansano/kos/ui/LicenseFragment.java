/*
 * Inflates the licence layout and loads the licence HTML string resource into its WebView.
 */
package com.lansano.kos.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lansano.rap.pc.app.R;

public class LicenseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_license, container, false);
        WebView text = content.findViewById(R.id.license_text);
        // The base URL is null, and the resource is read as UTF-8 HTML.
        text.loadDataWithBaseURL(null, getString(R.string.license_text), "text/html", "utf-8", null);
        return content;
    }
}
