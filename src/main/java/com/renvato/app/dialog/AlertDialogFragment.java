/*
 * A dialog fragment built from a title, an optional description, a dismiss button, any added
 * custom views and a list of extra buttons. The newInstance factories store the title and
 * description in the argument Bundle, either as string resources or as literal strings, and set
 * whether the dialog is cancelable. Callers then chain addButton, addCustomView and the listener
 * setters before showing it. onCreateView reads the arguments, hides any missing text, wires the
 * dismiss button to onClick, and inflates one view per added button. Buttons, custom views and
 * listeners live only in fields, so an instance the system recreates has none of them.
 */
package com.renvato.app.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvato.R;

import java.util.ArrayList;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface {

    public static enum ButtonOrientation {
        VERTICAL, HORIZONTAL;
    }

    /**
     * onCreateView applies gravity, background and drawable fields only when they are non-zero. A
     * non-null text wins over textResource.
     */
    public static class Button {
        public CharSequence text;
        public int textResource;
        public int backgroundResource;
        public DialogInterface.OnClickListener listener;
        public int gravity;
        public int drawableLeft;
        public int drawablePadding;
        /**
         * Becomes the button view's id and is passed as which to the listener.
         */
        public int id;

        public Button(int text, DialogInterface.OnClickListener listener, int id) {
            this.id = id;
            this.textResource = text;
            this.listener = listener;
        }

        public Button(CharSequence text, DialogInterface.OnClickListener listener, int id) {
            this.id = id;
            this.text = text;
            this.listener = listener;
        }

        public Button(int textResource, int backgroundResource, DialogInterface.OnClickListener listener, int id) {
            this.id = id;
            this.textResource = textResource;
            this.listener = listener;
            this.backgroundResource = backgroundResource;
        }
    }

    private static final String ARG_TITLE_VALUE = "title_value";
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION_VALUE = "description_value";
    private static final String ARG_DESCRIPTION = "description";
    /**
     * A string resource for the dismiss button label; when it is absent, dialog_btn_cancel is
     * used.
     */
    private static final String ARG_DISMISS_VALUE = "dismiss_value";

    private ArrayList<Button> mButtons = new ArrayList<Button>();
    private ArrayList<View> mCustomViews = new ArrayList<View>();

    private DialogInterface.OnDismissListener mOnDismissListener = null;
    private DialogInterface.OnCancelListener mOnCancelListener;
    
    /**
     * Holds a LinearLayout orientation constant, not the enum; setOrientation converts between
     * them.
     */
    private int mOrientation = LinearLayout.VERTICAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }

    public static AlertDialogFragment newInstance(int title, int description, ButtonOrientation orientation) {
        AlertDialogFragment frag = newInstance(title, description);
        frag.setOrientation(orientation);
        return frag;
    }

    /**
     * The overloads that take a dismiss label make the dialog cancelable. The others leave it
     * non-cancelable.
     */
    public static AlertDialogFragment newInstance(int title, int description, int dismiss) {
        AlertDialogFragment frag = newInstance(title, description);
        // Never null here, because the two-argument newInstance has just set the arguments.
        frag.getArguments().putInt(ARG_DISMISS_VALUE, dismiss);
        frag.setCancelable(true);
        return frag;
    }

    public static AlertDialogFragment newInstance(int title, int description) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_DESCRIPTION, description);
        frag.setArguments(args);
        frag.setCancelable(false);
        return frag;
    }

    public static AlertDialogFragment newInstance(String title, String description, int dismiss) {
        AlertDialogFragment frag = newInstance(title, description);
        frag.getArguments().putInt(ARG_DISMISS_VALUE, dismiss);
        frag.setCancelable(true);
        return frag;
    }

    public static AlertDialogFragment newInstance(String title, String description) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE_VALUE, title);
        // A null description is not stored, so onCreateView falls back to the resource id, which
        // is 0 here, and hides the description.
        if (description != null) {
            args.putString(ARG_DESCRIPTION_VALUE, description);
        }
        frag.setArguments(args);
        frag.setCancelable(false);
        return frag;
    }

    public static AlertDialogFragment newInstance(int title) {
        // A description of 0 means the dialog has none.
        return newInstance(title, 0);
    }

    public static AlertDialogFragment newInstance(String title) {
        return newInstance(title, null);
    }

    public AlertDialogFragment addButton(int id, int text, int background, DialogInterface.OnClickListener listener) {
        mButtons.add(new Button(text, background, listener, id));
        return this;
    }

    public AlertDialogFragment addButton(int id, int text, DialogInterface.OnClickListener listener) {
        mButtons.add(new Button(text, listener, id));
        return this;
    }

    public AlertDialogFragment addButton(int id, CharSequence text, DialogInterface.OnClickListener listener) {
        mButtons.add(new Button(text, listener, id));
        return this;
    }

    public AlertDialogFragment addButton(Button b) {
        mButtons.add(b);
        return this;
    }

    public AlertDialogFragment addCustomView(View view) {
        mCustomViews.add(view);
        return this;
    }

    public AlertDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        final AlertDialogFragment fragment = this;
        View view = inflater.inflate(R.layout.dialog_base, container, false);

        // Views of this dialog draw through a software layer from API 11 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // disable hardware accelerator
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Bundle args = getArguments();

        // title and description
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
        TextView txtDescription = (TextView) view.findViewById(R.id.txt_description);

        // A literal title takes priority. Otherwise the title comes from the resource id, which is
        // 0 for String-built dialogs, so those need a non-null title. An empty title, such as the
        // one createOpenExternalOrShare passes, hides the title view.
        String title = args.getString(ARG_TITLE_VALUE) == null? getString(args.getInt(ARG_TITLE)) : args.getString(ARG_TITLE_VALUE);
        if (TextUtils.isEmpty(title)) {
            // remove the text view
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setText(title);
        }

        // Uses the literal description, then the resource if it is non-zero, and otherwise null,
        // which hides the view. Unlike the title, an empty literal is still shown.
        String description = args.getString(ARG_DESCRIPTION_VALUE) != null? args.getString(ARG_DESCRIPTION_VALUE) :
            args.getInt(ARG_DESCRIPTION) == 0? null : getString(args.getInt(ARG_DESCRIPTION));
        if (description == null) {
            txtDescription.setVisibility(View.GONE);
        } else {
            txtDescription.setText(description);
        }

        // dismiss button
        TextView dismiss = (TextView)  view.findViewById(R.id.btn_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Passes the dismiss button's view id, R.id.btn_dismiss, as which, so it reaches
                // the btn_dismiss case in onClick.
                AlertDialogFragment.this.onClick(fragment, 
                        view.getId());
            }
        });
        dismiss.setText(getArguments().getInt(ARG_DISMISS_VALUE, R.string.dialog_btn_cancel));

        // additional views
        if (mCustomViews.size() > 0) {
            LinearLayout group = (LinearLayout) view.findViewById(R.id.group_custom_views);
            for (View custom : mCustomViews) {
                // Each custom view is added with wrap_content in both directions, in the order it
                // was added.
                group.addView(custom, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        // buttons
        if (mButtons.size() > 0) {

            LinearLayout group = (LinearLayout) view.findViewById(R.id.group_btns);
            group.setOrientation(mOrientation);

            for (final Button b : mButtons) {

                TextView button = (TextView) inflater.inflate(R.layout.btn_dialog, group, false);
                // Weight 1 on every button splits a horizontal row evenly; for example, two
                // buttons each get half the width.
                if (mOrientation == LinearLayout.HORIZONTAL) {
                    ((android.widget.LinearLayout.LayoutParams) button.getLayoutParams()).weight = 1;
                }
                button.setId(b.id);

                // The listener gets this fragment as the DialogInterface and b.id as which.
                // Nothing dismisses the dialog afterwards, so the listener must do that itself. A
                // button with no listener does nothing when tapped.
                if (b.listener != null) {
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            b.listener.onClick(fragment, 
                                    b.id);
                        }
                    });
                }
                if (b.gravity != 0) {
                    button.setGravity(b.gravity);
                }
                if (b.backgroundResource != 0) {
                    button.setBackgroundResource(b.backgroundResource);
                }
                if (b.drawableLeft != 0) {
                    button.setCompoundDrawablesWithIntrinsicBounds(b.drawableLeft, 0, 0, 0);
                }
                if (b.drawablePadding != 0) {
                    button.setCompoundDrawablePadding(b.drawablePadding);
                }

                if (b.text != null) {
                    button.setText(b.text);
                } else {
                    button.setText(b.textResource);
                }

                group.addView(button);
            }
        }

        return view;
    }

    public void setOrientation(ButtonOrientation orientation) {
        mOrientation = orientation == ButtonOrientation.HORIZONTAL? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs before the base class finishes dismissing.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
        case R.id.btn_dismiss:
            // A cancelable dialog goes through cancel(), which also notifies the cancel listener.
            // A non-cancelable one is only dismissed.
            if (isCancelable()) {
                cancel();
            } else {
                dismiss();
            }
            break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void cancel() {
        // Dismisses first and then notifies the listener with this fragment as the dialog.
        dismiss();
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(this);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener l) {
        mOnCancelListener = l;
    }
}
