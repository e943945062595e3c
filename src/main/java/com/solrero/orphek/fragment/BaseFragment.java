/*
 * Base for fragments built on ProgressFragment, which switches between a progress indicator, the
 * content and an empty state. Once the activity exists it installs the layout named by
 * mContentViewRes and shows content unless mHasProgress is set, so subclasses set those protected
 * fields before onActivityCreated. A separate overlay with id progress_bar_container is shown and
 * hidden on the UI thread.
 */
package com.solrero.orphek.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devspark.progressfragment.ProgressFragment;
import com.solrero.orphek.R;

public class BaseFragment extends ProgressFragment {
    private static final String TAG = "BaseFragment";

    protected boolean mHasProgress = false;

    protected int mContentViewRes = R.layout.fragment_base;
    protected int mEmptyTextContentRes = R.string.empty_content;

    private RelativeLayout mLoadingContent;

    public BaseFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setContentView(mContentViewRes);
        updateContent();
    }

    public void updateContent(){
        // When mHasProgress is true, the progress indicator stays visible instead of the content.
        setContentShown(!mHasProgress);
    }

    @Override
    public void setContentEmpty(boolean isEmpty) {
        // Without calling the library version, toggles the txt_empty label and sets its text from
        // mEmptyTextContentRes; does nothing without a view or the label.
        if (getView() != null) {
            TextView txtEmpty = getView().findViewById(R.id.txt_empty);
            if (txtEmpty != null) {
                txtEmpty.setText(mEmptyTextContentRes);

                txtEmpty
                        .setVisibility(isEmpty ? View.VISIBLE
                                : View.GONE);
            }
        }
    }

    public void showLoadingContent() {
        // The container is checked on the calling thread, then fetched again and shown inside the
        // posted runnable.
        if (getView().findViewById(R.id.progress_bar_container) != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingContent = getView().findViewById(R.id.progress_bar_container);
                    mLoadingContent.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    public void hideLoadingContent() {
        // Loading may finish after the view is gone, and then this does nothing. The container is
        // looked up again on the UI thread.
        if (getView() != null && getView().findViewById(R.id.progress_bar_container) != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        mLoadingContent = getView().findViewById(R.id.progress_bar_container);
                        mLoadingContent.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
