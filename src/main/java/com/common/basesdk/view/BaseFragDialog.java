/*
 * Keeps a dialog's texts and click listeners in two maps keyed by view id, and pushes each entry
 * into the inflated layout whenever a view exists. The Builder fixes layout, gravity, auto-dismiss
 * and cancelable before the fragment is shown. setText and setListener store a value and apply it
 * at once if the view is up, and onViewCreated replays every stored entry after inflation. Gravity
 * goes onto the dialog's window in onStart, and a restored instance dismisses itself.
 */
package com.common.basesdk.view;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog made from a layout: texts and click listeners are set by view id, before or after it
 * shows.
 */
public class BaseFragDialog extends DialogFragment {

    public interface OnListener {
        void onClick(BaseFragDialog dialog, View view);
    }

    private int mLayoutId;
    private int mGravity;
    private boolean mAutoDismiss;
    /**
     * Holds one text per view id, so setting the same id again replaces the text and only the last
     * one is replayed.
     */
    private final SparseArray<CharSequence> mTexts = new SparseArray<>();
    private final SparseArray<OnListener> mListeners = new SparseArray<>();

    public static class Builder {
        private int layoutId;
        private boolean cancelable = true;
        private int gravity;
        private boolean autoDismiss;

        public Builder setContentView(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /**
         * cancelable starts as true in the Builder, so the dialog can be cancelled with back
         * unless setCancelable(false) is called.
         */
        public BaseFragDialog build() {
            BaseFragDialog dialog = new BaseFragDialog();
            dialog.mLayoutId = layoutId;
            dialog.mGravity = gravity;
            dialog.mAutoDismiss = autoDismiss;
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }

    /**
     * Before the view exists, applyText finds nothing and does nothing, so the text waits in
     * mTexts until onViewCreated.
     */
    public BaseFragDialog setText(int id, CharSequence text) {
        mTexts.put(id, text);
        applyText(id);
        return this;
    }

    public BaseFragDialog setListener(int id, OnListener listener) {
        mListeners.put(id, listener);
        applyListener(id);
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Its layout, texts and listeners are not kept when the screen is recreated, so the
        // restored dialog closes instead.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(mLayoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replays every stored entry, which covers texts and listeners set before the layout was
        // inflated.
        for (int i = 0; i < mTexts.size(); i++) {
            applyText(mTexts.keyAt(i));
        }
        for (int i = 0; i < mListeners.size(); i++) {
            applyListener(mListeners.keyAt(i));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog has been created, so gravity is set here in
        // onStart and not while the view is built.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setGravity(mGravity);
        }
    }

    private void applyText(int id) {
        View view = getView() == null ? null : getView().findViewById(id);
        // An id that is missing from the layout, or that is not a TextView, is skipped without
        // error.
        if (view instanceof TextView) {
            ((TextView) view).setText(mTexts.get(id));
        }
    }

    private void applyListener(int id) {
        View view = getView() == null ? null : getView().findViewById(id);
        if (view != null) {
            OnListener listener = mListeners.get(id);
            // With auto-dismiss on, the dialog closes before the listener runs, and the listener
            // still receives this dialog and the clicked view.
            view.setOnClickListener(v -> {
                if (mAutoDismiss) {
                    dismiss();
                }
                listener.onClick(this, v);
            });
        }
    }
}
