/*
 * Offers in-app donations through Play Billing. onCreate builds a billing client with this
 * activity as its listener and connects; once setup succeeds, four product ids are queried.
 * onSkuDetailsResponse shows a price button for each returned product, matched by title, and each
 * button launches the purchase flow. onPurchasesUpdated passes each bought item to handlePurchase,
 * which acknowledges it and then consumes it. A successful consume closes the activity, and
 * consuming lets the same donation be bought again.
 */
package com.ralsano.dare2doze;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class Donate extends AppCompatActivity implements BillingClientStateListener , SkuDetailsResponseListener , PurchasesUpdatedListener , ConsumeResponseListener {

    private BillingClient mBillingClient;
    private TextView mtest,msmall,mmedium,mlarge, mxlarge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate);

        init();

        //initializing billing client with connectivity parameters
        mBillingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();

        Log.d("purchase","calling...");
        // connect when this activity starts
        mBillingClient.startConnection(this);

    }

    private void init() {

        mtest=findViewById(R.id.xtest);
        msmall=findViewById(R.id.xsmall);
        mmedium=findViewById(R.id.xmedium);
        mlarge=findViewById(R.id.xlarge);
        mxlarge = findViewById(R.id.xxlarge);


    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        //Called to notify that setup is done
        if(billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK) {

            Log.d("purchase","result list");

            List<String> s = new ArrayList<>();
            // These ids must match the in-app product ids configured for the app in the Play
            // Console.
            s.add("ddonate_small");
            s.add("ddonation_medium");
            s.add("ddonate_large");
            s.add("ddonate_xlarge");

            SkuDetailsParams.Builder b = SkuDetailsParams.newBuilder();
            // INAPP marks one-time products rather than subscriptions.
            b.setSkusList(s).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(b.build(), this);

        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        //called when connection is closed
        mBillingClient.startConnection(this);
    }



    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {

        // A failed query or a null list shows no buttons, so only products that come back get a
        // price.
        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && skuDetailsList!=null){

            for(int i=0;i<skuDetailsList.size();i++) {

                // The index is copied into a final local so the click listener can use it after
                // the loop moves on.
                final int index = i;

                if (skuDetailsList.get(i).getTitle().contains("Small Donation")) {


                    msmall.setText(skuDetailsList.get(i).getPrice());
                    msmall.setVisibility(View.VISIBLE);
                    msmall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Each button launches the flow for its own product; the result
                            // arrives in onPurchasesUpdated.
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(index));
                            mBillingClient.launchBillingFlow(Donate.this, flowParamsBuilder.build());

                        }
                    });
                }

                else if (skuDetailsList.get(i).getTitle().contains("Medium Donation")) {

                    mmedium.setText(skuDetailsList.get(i).getPrice());
                    mmedium.setVisibility(View.VISIBLE);
                    mmedium.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(index));
                            mBillingClient.launchBillingFlow(Donate.this, flowParamsBuilder.build());

                        }
                    });
                }

                // checked before "Large Donation", which it also contains
                else if (skuDetailsList.get(i).getTitle().contains("Extra Large Donation"))
                {
                    mxlarge.setText(skuDetailsList.get(i).getPrice());
                    mxlarge.setVisibility(View.VISIBLE);
                    mxlarge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(index));
                            mBillingClient.launchBillingFlow(Donate.this, flowParamsBuilder.build());

                        }
                    });
                }



                else if(skuDetailsList.get(i).getTitle().contains("Large Donation"))
                {
                    mlarge.setText(skuDetailsList.get(i).getPrice());
                    mlarge.setVisibility(View.VISIBLE);
                    mlarge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(index));
                            mBillingClient.launchBillingFlow(Donate.this, flowParamsBuilder.build());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Only a successful result with a list is handled; a cancelled purchase and other errors
        // change nothing on screen.
        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK &&
                list !=null){

            for(Purchase purchase:list){
                handlePurchase(purchase);
            }
        } else if(billingResult.getResponseCode()!=BillingClient.BillingResponseCode.USER_CANCELED){
            billingResult.getResponseCode();
        }

    }

    private void handlePurchase(final Purchase purchase){

        // Only completed purchases are handled; a pending one is not acknowledged or consumed
        // here.
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            Log.d("purchaser","Purchase Successful");
            Toast.makeText(getApplicationContext(),"Thanks for your support!",Toast.LENGTH_LONG).show();
            // A purchase that is already acknowledged is neither acknowledged nor consumed by this
            // method.
            if(!purchase.isAcknowledged())
            {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Consuming happens only after the acknowledgement succeeds, so each purchase is
                // acknowledged first and then made buyable again.
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
                        {
                            Log.d("purchaser","Purchase Acknowledged");
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            mBillingClient.consumeAsync(consumeParams, Donate.this);
                        }
                        else
                        {
                            Log.d("purchaser","Purchase Not Acknowledged");
                        }
                    }
                });

            }
        }
    }


    @Override
    public void onConsumeResponse(BillingResult billingResult, String s) {

        // The activity closes only when the consume succeeds; on failure it stays open and the
        // result is only logged.
        if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK)
        {
            Log.d("purchaser","Purchase Consumed");
            finish();

        }
        else
        {
            Log.d("purchaser","Purchase Not Consumed");
        }

    }
}
