/*
 * Shows the license agreement, kept as an HTML string resource, as formatted text in a TextView.
 * The stored language setting is read, but both outcomes pick the same string resource.
 */
package com.bralanex.driverapp.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralanex.driverapp.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class PrivacyPolicyFragment extends Fragment {

    public PrivacyPolicyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences pref = getContext().getSharedPreferences("DataStore", Context.MODE_PRIVATE);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        TextView tv_eula=(TextView)view.findViewById(R.id.eula);

        // From API 24 the two-argument Html.fromHtml with legacy mode is used; older versions use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_eula.setText(Html.fromHtml(pref.getString("language", "0").equals("0") ? getString(R.string.str_eula) : getString(R.string.str_eula), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv_eula.setText(Html.fromHtml(pref.getString("language", "0").equals("0") ? getString(R.string.str_eula) : getString(R.string.str_eula)));
        }

        return view;
    }
}
