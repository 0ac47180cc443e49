/*
 * Shows help text for connecting a sending phone, using the "action_type" extra to choose between
 * a scan step alone and a three-step version that adds download and web-download tips.
 */
package com.letv.euitransfer.receive;

import android.os.Bundle;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.flash.utils.StringUtils;

public class InstallAssistActivity extends BaseActionBarActivity {

    private TextView one_tips;
    private TextView two_tips;
    private TextView three_tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initView();
    }

    private void initView() {
        one_tips = (TextView) findViewById(R.id.hp_step_tips);
        two_tips = (TextView) findViewById(R.id.two_tips);
        three_tips = (TextView) findViewById(R.id.three_tips);
        // A missing extra reads as 0, which fills only the first tip; any other value fills all
        // three.
        int type = getIntent().getIntExtra("action_type", 0);
        // StringUtils highlights this key text inside the scan tip in the common text colour.
        String key = getString(R.string.le_scan_key);
        if (type != 0) {
            one_tips.setText(StringUtils.formatMatchKeyWords(key, getString(R.string.le_scan_tip),
                    this, R.color.le_text_common));
            two_tips.setText(getString(R.string.le_download_transfer));
            three_tips.setText(getString(R.string.le_web_downlod));
        } else {
            one_tips.setText(StringUtils.formatMatchKeyWords(key, getString(R.string.le_scan1_tip),
                    this, R.color.le_text_common));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by back reports RESULT_CANCELED and plays the finish animations.
        setResult(RESULT_CANCELED);
        overridePendingTransition(R.anim.le_activity_finish_in, R.anim.le_activity_finish_out);
    }
}
