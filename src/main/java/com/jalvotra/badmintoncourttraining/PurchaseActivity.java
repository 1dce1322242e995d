/*
 * Shows one in-app product for sale and runs its purchase through the billing library. onCreate
 * binds the views and calls loadBilling, which, while a network is active, builds the
 * BillingClient once and starts its connection. onBillingSetupFinished then asks for the product
 * details, and onSkuDetailsResponse fills in the name, description and price. Buy launches the
 * billing flow, and onPurchasesUpdated closes with RESULT_OK once MainActivity.isPaid finds the
 * product in the purchases, or shows a toast for known error codes. setError switches between the
 * product view and an error message whose Retry button runs loadBilling again.
 */
package com.jalvotra.badmintoncourttraining;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener,
        BillingClientStateListener, PurchasesUpdatedListener,
        SkuDetailsResponseListener {

    private TextView textViewName, textViewPrice, textViewDescription, textViewError;
    private HorizontalScrollView horizontalScrollView;
    private Button buttonCancel, buttonBuy, buttonRetry;

    /**
     * Stays null until loadBilling finds a network, then is kept for the activity's lifetime. Buy
     * only becomes visible through setError(false), which runs after the client is built, so buy()
     * sees a non-null client.
     */
    private BillingClient billingClient;

    /**
     * Uses the same product ID that onBillingSetupFinished queries and onPurchasesUpdated checks.
     * The outcome is not returned here; it arrives later in onPurchasesUpdated.
     */
    private void buy() {
        BillingFlowParams.Builder bfpb = BillingFlowParams.newBuilder();
        bfpb.setSku("bct_training_editor");
        bfpb.setType(BillingClient.SkuType.INAPP);
        BillingFlowParams billingFlowParams = bfpb.build();
        billingClient.launchBillingFlow(PurchaseActivity.this, billingFlowParams);
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager)getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network, so both checks are
        // needed for a true result.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * With error true, the message resource id is shown and every product view is hidden, with
     * Retry visible only when showRetry is set. The scroll view is made INVISIBLE rather than
     * GONE, so it keeps its space in the layout. With error false, id and showRetry are ignored.
     */
    private void setError(boolean error, int id, boolean showRetry) {
        if(error) {
            textViewError.setVisibility(View.VISIBLE);
            textViewError.setText(id);
            if(showRetry) {
                buttonRetry.setVisibility(View.VISIBLE);
            } else {
                buttonRetry.setVisibility(View.INVISIBLE);
            }
            textViewName.setVisibility(View.GONE);
            textViewPrice.setVisibility(View.GONE);
            textViewDescription.setVisibility(View.GONE);
            horizontalScrollView.setVisibility(View.INVISIBLE);
            buttonBuy.setVisibility(View.GONE);
        } else {
            textViewError.setVisibility(View.GONE);
            buttonRetry.setVisibility(View.GONE);
            textViewName.setVisibility(View.VISIBLE);
            textViewPrice.setVisibility(View.VISIBLE);
            textViewDescription.setVisibility(View.VISIBLE);
            horizontalScrollView.setVisibility(View.VISIBLE);
            buttonBuy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs from onCreate and from Retry. The null check means a later retry does not build a
     * second client or start a new connection.
     */
    private void loadBilling() {
        if(isConnected()) {
            if(billingClient == null) {
                billingClient = BillingClient.newBuilder(this).setListener(this).build();
                billingClient.startConnection(this);
            }
            // The product views are shown before setup has finished; their texts stay as the
            // layout has them until onSkuDetailsResponse sets them.
            setError(false, 0, false);
        } else {
            setError(true, R.string.no_internet, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setLanguage(this);

        setContentView(R.layout.activity_purchase);

        textViewName = findViewById(R.id.textViewName);
        textViewPrice = findViewById(R.id.textViewPrice);
        textViewDescription = findViewById(R.id.textViewDescription);
        horizontalScrollView = findViewById(R.id.horizontalScrollView);

        buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        buttonBuy = findViewById(R.id.buttonBuy);
        buttonBuy.setOnClickListener(this);

        textViewError = findViewById(R.id.textViewError);
        buttonRetry = findViewById(R.id.buttonRetry);
        buttonRetry.setOnClickListener(this);

        // setError touches every view bound above, so this call must stay after all the
        // findViewById calls.
        loadBilling();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // True is returned for every item, so even unhandled menu items count as consumed.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonCancel:
                finish();
                break;
            case R.id.buttonBuy:
                buy();
                break;
            case R.id.buttonRetry:
                loadBilling();
                break;
        }
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        // Any other setup result is ignored: no details are requested and no error is shown.
        if(responseCode == BillingClient.BillingResponse.OK){
            List<String> skuList = new ArrayList<>();
            skuList.add("bct_training_editor");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), this);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(int responseCode,@Nullable  List<Purchase> purchases) {
        // An OK result whose purchases lack the product leaves the activity open with no message.
        // A null list or a non-OK code goes to the switch. Codes not listed there, including OK
        // itself and a user cancel, leave message null, so no toast appears.
        if(responseCode == BillingClient.BillingResponse.OK && purchases!=null) {
            if(MainActivity.isPaid(purchases, "bct_training_editor")) {
                // RESULT_OK tells the calling activity that the product is owned.
                setResult(RESULT_OK);
                finish();
            }
        } else {
            String message = null;
            switch (responseCode) {
                case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                    message = "ERROR (BILLING_UNAVAILABLE)";
                    break;
                case BillingClient.BillingResponse.DEVELOPER_ERROR:
                    message = "ERROR (DEVELOPER_ERROR)";
                    break;
                case BillingClient.BillingResponse.ERROR:
                    message = "ERROR";
                    break;
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                    message = "Requested feature is not supported by Play Store on the current device (FEATURE_NOT_SUPPORTED)";
                    break;
                case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                    message = "Failure to purchase since item is already owned (ITEM_ALREADY_OWNED)";
                    break;
                case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                    message = "Failure to consume since item is not owned (ITEM_NOT_OWNED)";
                    break;
                case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                    message = "Requested product is not available for purchase (ITEM_UNAVAILABLE)";
                    break;
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                    message = "Play Store service is not connected now (SERVICE_DISCONNECTED)";
                    break;
                case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                    message = "Network connection is down (SERVICE_UNAVAILABLE)";
                    break;
                default:
                    break;
            }
            if(message!=null) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        // Only the entry whose SKU matches the product ID updates the views; any other entries are
        // skipped.
        if(responseCode == BillingClient.BillingResponse.OK && skuDetailsList!=null) {
            for(SkuDetails details : skuDetailsList) {
                if(details.getSku().equals("bct_training_editor")) {
                    String name = details.getTitle();
                    // Strip the trailing "(...)" part of the title
                    int p = details.getTitle().indexOf("(");
                    // p-1 also drops the character just before the parenthesis. For "Editor (X)",
                    // p is 7 and substring(0, 6) gives "Editor", with trim removing any other
                    // surrounding whitespace.
                    if(p!=-1) {
                        name=name.substring(0, p-1).trim();
                    }
                    textViewName.setText(name);
                    textViewDescription.setText(details.getDescription());
                    textViewPrice.setText(details.getPrice());
                }
            }
        }
    }
}
