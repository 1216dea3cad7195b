package com.mirotix.app.siegetreasure.guide;

import com.mirotix.app.siegetreasure.R;

/**
 * Shows the software licence and service agreement.
 */
public class LicenseActivity extends PrivacyActivity {

    @Override
    protected int titleId() {
        return R.string.license_title;
    }

    @Override
    protected int textId() {
        return R.string.license_text;
    }
}
