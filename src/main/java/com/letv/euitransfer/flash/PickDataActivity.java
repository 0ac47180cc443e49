/*
 * Shows one data-picking screen whose fragment is chosen by the integer "ID" extra of the
 * launching intent. onCreate builds the fragment for that ID, or takes the one stored in saved
 * state, and openFragment swaps it into the main container without a back-stack entry.
 * openFileTypeFragmentById pushes a fragment for another ID onto the back stack. Pressing back
 * reports the launch ID to the caller.
 */
package com.letv.euitransfer.flash;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;
import com.letv.euitransfer.flash.fragment.AppsFragment;
import com.letv.euitransfer.flash.fragment.BaseFragment;
import com.letv.euitransfer.flash.fragment.FileTypeFragment;
import com.letv.euitransfer.flash.fragment.ImageDirFragment;
import com.letv.euitransfer.flash.fragment.MusicVideoFragment;
import com.letv.euitransfer.flash.fragment.ProviderFragment;
import com.letv.euitransfer.flash.utils.Constants;

public class PickDataActivity extends Activity {

    private BaseFragment mBaseFragment;
    
    /**
     * Launch ID, 0 until onCreate reads it; only onCreate writes it, so it keeps the launch value
     * after other fragments are opened.
     */
    private int id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransferApplication.getInstance().setSelectAll(false);
        setContentView(R.layout.activity_pick_data);
        id = getIntent().getIntExtra("ID", 0);
        
        if (savedInstanceState == null) {
            mBaseFragment = getFragmentById(id);
        } else {
            mBaseFragment = (BaseFragment) getFragmentManager().getFragment(savedInstanceState, BaseFragment.class.getName());
            // Drop the saved fragment state so the system does not restore the fragments itself
            String FRAGMENTS_TAG = "android:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        // An unknown ID, or nothing stored under that key, gives null, and openFragment then
        // leaves the container empty.
        openFragment(mBaseFragment);
    }

    /**
     * Sets arguments on mBaseFragment rather than on a passed fragment, so callers assign
     * mBaseFragment first; the key here is lowercase "id".
     */
    private void setFragmentBundle(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", id);
        if (mBaseFragment != null) {
            mBaseFragment.setArguments(bundle);
        }
    }
    
    /**
     * An unknown ID leaves mBaseFragment null and shows nothing new.
     */
    public void openFileTypeFragmentById(int id) {
        mBaseFragment = getFragmentById(id);
        openFilesFragment(id, mBaseFragment);
    }

    /**
     * Audio, video, document, zip and APK IDs all get MusicVideoFragment; any ID not listed
     * returns null.
     */
    private BaseFragment getFragmentById(int id) {
        BaseFragment fragment = null;
        switch (id) {
            case Constants.MY_AUDIO_ID:
            case Constants.MY_VIDEO_ID:
                fragment = (BaseFragment) Fragment.instantiate(this, MusicVideoFragment.class.getName());
                break;
            case Constants.MY_DOCUMENT_ID:
            case Constants.MY_ZIP_ID:
            case Constants.MY_APK_ID:
                fragment = (BaseFragment) Fragment.instantiate(this, MusicVideoFragment.class.getName());
                break;
            case Constants.MY_IMG_ID:
                fragment = (BaseFragment) Fragment.instantiate(this, ImageDirFragment.class.getName());
                break;
            case Constants.MY_PROVIDER_ID:
                fragment = (BaseFragment) Fragment.instantiate(this, ProviderFragment.class.getName());
                break;
            case Constants.MY_APPS_ID:
                fragment = (BaseFragment) Fragment.instantiate(this, AppsFragment.class.getName());
                break;
            case Constants.MY_FILE_ID:
                fragment = (BaseFragment) Fragment.instantiate(this, FileTypeFragment.class.getName());
                break;
        }
        return fragment;
    }

    private void openFragment(Fragment baseFragment) {
        if (baseFragment != null) {
            this.mBaseFragment = (BaseFragment) baseFragment;
            // The launch ID is re-read here, so this path always tags the fragment with the
            // intent's ID.
            int id = getIntent().getIntExtra("ID", 0);
            setFragmentBundle(id);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_main, baseFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set on every back press, including one that only pops a pushed fragment,
        // and always carries the launch ID.
        Intent intent = new Intent();
        intent.putExtra("ID", id);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void openFilesFragment(int id, Fragment baseFragment) {
        if (baseFragment != null) {
            this.mBaseFragment = (BaseFragment) baseFragment;
            setFragmentBundle(id);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_main, baseFragment);
            // The back-stack entry lets back return to the previous fragment instead of finishing
            // the activity.
            fragmentTransaction.addToBackStack(null).commit();
        }
    }

}
