/*
 * Hosts a subclass's content view inside a setup-wizard layout that has its navigation bar hidden.
 * The layout sits in a plain frame that is rebuilt when the screen orientation changes.
 * onCreateView creates the frame and calls setupLayout. setupLayout builds a fresh GlifLayout,
 * moves the stored sub content into its content container and applies the stored header text.
 * Because of this, subclasses must call setHeaderText and setSubContent before super.onCreateView
 * runs.
 */
package com.htc.cs.identity.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.setupwizardlib.GlifLayout;
import com.htc.cs.identity.R;
import com.htc.lib1.cs.app.SelfLogFragment;

public class SetupWizardFragment extends SelfLogFragment {
    protected GlifLayout mSetupWizardLayout;
    private FrameLayout mBaseLayout;
    private int mHeaderTextResId;
    private View mSubContentView;
    /**
     * Starts undefined, so the first configuration change that reports a real orientation always
     * triggers a rebuild.
     */
    private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This frame is the stable root handed to the system; only the GlifLayout inside it is
        // swapped on rotation.
        mBaseLayout = new FrameLayout(getActivity());

        setupLayout();

        return mBaseLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != mLastOrientation) {
            mBaseLayout.removeView(mSetupWizardLayout);
            if (mSubContentView != null) {
                mSetupWizardLayout.removeView(mSubContentView);
            }

            setupLayout();
        }

        // Recorded even without a rebuild, so a later change with the same orientation leaves the
        // layout alone.
        mLastOrientation = newConfig.orientation;
    }

    /**
     * Set header text to this fragment.
     *
     * @param resId the text resource id
     */
    protected void setHeaderText(int resId) {
        // The id is stored even before a layout exists, so setupLayout can replay it; an id of
        // zero or less is stored but never applied.
        mHeaderTextResId = resId;
        if (mSetupWizardLayout != null && resId > 0) {
            mSetupWizardLayout.setHeaderText(mHeaderTextResId);
        }
    }

    /**
     * Set sub content view to this fragment.
     *
     * @param subContentView the sub content view
     */
    protected void setSubContent(View subContentView) {
        // Only stored; the view appears the next time setupLayout runs.
        mSubContentView = subContentView;
    }

    private void setupLayout() {
        // Emptying the old container detaches the sub content view, because adding a view that
        // still has a parent throws IllegalStateException.
        if (mSetupWizardLayout != null) {
            ViewGroup baseLayoutContainer = (ViewGroup) mSetupWizardLayout.findViewById(R.id.suw_layout_content);

            // Remove everything in the content container.
            baseLayoutContainer.removeAllViews();
        }

        mSetupWizardLayout = new GlifLayout(getActivity());
        mSetupWizardLayout.getNavigationBar().setVisibility(View.GONE);

        if (mSubContentView != null) {
            ViewGroup baseLayoutContainer = (ViewGroup) mSetupWizardLayout.findViewById(R.id.suw_layout_content);

            ViewGroup.LayoutParams params = mSubContentView.getLayoutParams();
            // The view always fills the content container, whatever size it was inflated with.
            if (params == null) {
                params = new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            mSubContentView.setLayoutParams(params);

            baseLayoutContainer.addView(mSubContentView);
        }

        setHeaderText(mHeaderTextResId);

        mBaseLayout.addView(mSetupWizardLayout);
    }
}
