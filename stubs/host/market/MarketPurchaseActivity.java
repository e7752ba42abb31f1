/*
 * Stands in for the purchase screen of the Myket market app, which the market's buy intent opens
 * and which returns the purchase to the app's onActivityResult.
 */
package market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The market's purchase screen: the unpaid user leaves it without paying (RESULT_CANCELED,
 * response USER_CANCELED); after StandInMarket.setPaid(true) it returns a purchase, unsigned.
 */
public class MarketPurchaseActivity extends Activity {

    static final String EXTRA_PACKAGE_NAME = "packageName";
    static final String EXTRA_SKU = "sku";
    static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        if (StandInMarket.isPaid()) {
            result.putExtra("RESPONSE_CODE", MarketBillingService.RESULT_OK);
            result.putExtra("INAPP_PURCHASE_DATA", StandInMarket.purchaseData(
                    request.getStringExtra(EXTRA_PACKAGE_NAME),
                    request.getStringExtra(EXTRA_SKU),
                    request.getStringExtra(EXTRA_DEVELOPER_PAYLOAD)));
            result.putExtra("INAPP_DATA_SIGNATURE", StandInMarket.UNSIGNED);
            setResult(RESULT_OK, result);
        } else {
            result.putExtra("RESPONSE_CODE", MarketBillingService.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
