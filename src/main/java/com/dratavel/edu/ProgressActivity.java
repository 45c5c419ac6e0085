/*
 * Shows a percentage bar for a download and closes itself when told the download has finished or
 * failed. The constructor publishes the instance in Dratavel.gProgressActivity so other code can
 * push results through updateActivity, and back cancels the download held by StartActivity.gCache.
 */
package com.dratavel.edu;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;

public class ProgressActivity extends UpdatableActivity {

    static final String mClass = "ProgressActivity";

    TextView mLabel;
    ProgressBar mBar;
    /**
     * Holds the last progress percentage and starts at 1.
     */
    int mStatus = 1;

    private Handler handler = new Handler();
    public ProgressActivity ()
    {
        Dratavel.gProgressActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger logger = new Logger (mClass, "onCreate");
        try {

            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.progress);

            mLabel = findViewById(R.id.textView1);
            mBar = findViewById(R.id.progressBar1);

            // The bar is tinted with the nav bar colour, and secondary progress at 100 fills the
            // whole track behind the primary progress.
            mBar.setBackgroundResource(R.drawable.progress);
            mBar.getProgressDrawable().setColorFilter(
                    StartActivity.gNavBarColour, PorterDuff.Mode.SRC_IN);
            mBar.setSecondaryProgress(100);
        } catch (Exception ex)
        {
            logger.error ("Exc: "+ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        Logger logger = new Logger(mClass, "onBackPressed");
        logger.info("called");
        // The download is cancelled before finishing so that it does not go on after the screen
        // closes.
        StartActivity.gCache.cancelDownload();
        finish();
    }
    public void setCurrentProgress(final int progress, String stage)
    {
        Logger logger = new Logger (mClass, "setCurrentProgress");
        mStatus = progress;
        mBar.setProgress(progress);
        mLabel.setText(mStatus+"%");

    }
    @Override
    public void updateActivity (final int result, final String failedMsg)
    {
        Logger logger = new Logger (mClass, "updateActivity");

        // -1 means failure and anything above 99 means done; any other value, such as 42, sets the
        // bar to 42 and the label to "42%".
        if (result == -1 ) // error
        {
            logger.error("Failed to retrieve >"+failedMsg+"<");
            finish();

        } else if (result > 99)
        {
            logger.info ("=== finished download ===");
            finish();
        } else {
            setCurrentProgress(result, failedMsg);
        }
    }
}
