package com.letv.euitransfer.receive;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the app's screens: holds the action bar, maps its home button to back, and ends a
 * screen with a result for the one that started it.
 */
public class BaseActionBarActivity extends Activity {

    /**
     * Request code of the receive chain (hotspot, progress, restore). When a child of it ends with
     * RESULT_OK, the whole chain ends with RESULT_OK.
     */
    protected static final int CHAIN_REQ_CODE = 3840;

    protected ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHAIN_REQ_CODE && resultCode == RESULT_OK) {
            backOk();
        }
    }

    /**
     * Ends this screen as failed or refused.
     */
    public void backCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Ends this screen as done.
     */
    public void backOk() {
        setResult(RESULT_OK);
        finish();
    }
}
