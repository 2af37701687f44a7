package com.zennetec.myaccount.myprofile;

import android.os.Bundle;

import com.zennetec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Edits the billing address with the screen and cascade of ShippingInfoActivity: the
 * "BillingInfo" values are shown under that screen's keys, and the update goes to the billing
 * endpoint with the Shipping fields named Billing.
 */
public class BillingInfoActivity extends ShippingInfoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle("Billing Information");
        updateUrlResId = R.string.updateBillingAddressURL;

        // billingadd1 -> shippingadd1, billcountryid -> shipcountryid, billpincode -> shippincode
        valueParams = new HashMap<>();
        HashMap<String, String> billing = (HashMap<String, String>) getIntent().getSerializableExtra("BillingInfo");
        for (Map.Entry<String, String> entry : billing.entrySet()) {
            valueParams.put(entry.getKey().replaceFirst("^billing", "shipping").replaceFirst("^bill", "ship"), entry.getValue());
        }
    }

    @Override
    public boolean validation() {
        if (!super.validation())
            return false;
        for (String key : new ArrayList<>(updateParams.keySet())) {
            if (key.contains("Shipping"))
                updateParams.put(key.replace("Shipping", "Billing"), updateParams.remove(key));
        }
        return true;
    }
}
