package com.letv.euitransfer.receive;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.letv.euitransfer.R;
import com.letv.euitransfer.TransferApplication;

/**
 * Last screen of a receive. It prepares the summary and shuts down the access point.
 */
public class CompleteActivity extends BaseActionBarActivity {
    private TextView confirm;
    private TextView rec_sum;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.complete_layout);
        confirm = (TextView) findViewById(R.id.rec_confirm_btn);
        rec_sum = (TextView) findViewById(R.id.rec_summary);

        String time_spend = getIntent().getStringExtra(Consts.SPEND_TIME);
        String total_size = getIntent().getStringExtra(Consts.RECEIVED_SIZE);
        // Summary built from the received size and elapsed time extras. It is then kept invisible.
        rec_sum.setText(String.format(getString(R.string.recieved_summary), total_size, time_spend));
        rec_sum.setVisibility(View.INVISIBLE);
        confirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backOk();
            }
        });


        // No more data arrives after this point, so the access point is closed as soon as the
        // screen is created.
        TransferApplication.getInstance().closeAp();


    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK, the same as finishing the flow normally.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
