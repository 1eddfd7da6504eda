/*
 * A frameless dialog styled with the loader theme that shows the dialog_loader layout. It takes no
 * arguments and adds no buttons.
 */
package com.renvato.app.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvato.R;

public class LoaderDialogFragment extends DialogFragment {

    public static LoaderDialogFragment newInstance() {
        return new LoaderDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme_Loader);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View loader = inflater.inflate(R.layout.dialog_loader, container, false);
        // Forces the inflated root to be visible whatever visibility the layout gives it.
        loader.setVisibility(View.VISIBLE);
        
        return loader;
    }
    
}
