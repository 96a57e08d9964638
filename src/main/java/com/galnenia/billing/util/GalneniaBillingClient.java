/*
 * Connects a Unity game to Google Play Billing. Unity calls init with in-app and subscription
 * product ids; once connected, refresh loads product details through chained asynchronous queries
 * (in-app first, then subscriptions), emits onInit, and queryPurchases reloads owned purchases.
 * Results are kept in two maps keyed by product id, which purchase, getPurchase and getSkuDetails
 * read. Asynchronous outcomes go through dispatchEvent to a named Unity object or, when no name is
 * set, to the matching native method. init must run before the other calls, because it creates the
 * client and both maps; dispose ends the connection and nulls them.
 */
package com.galnenia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The instance is registered as the client's purchase listener in init and as the acknowledge
 * callback in acknowledgePurchase.
 */
public class GalneniaBillingClient implements PurchasesUpdatedListener,AcknowledgePurchaseResponseListener {
	String unityObjectName;
	/**
	 * Holds details for both product types in one map. If an id appears in both lists, the
	 * subscription entry is stored later and wins.
	 */
	HashMap<String , ProductDetails> skuDetailsMap;
	private BillingClient billingClient;
    /**
     * Holds only purchases in the PURCHASED state. A purchase covering several products is stored
     * once under each product id, and a later report for the same id overwrites the earlier one.
     */
    HashMap<String , Purchase> purchaseMap;
    /**
     * When null, UnityPlayer.currentActivity is used both to build the client and to launch
     * purchases. When set, purchase casts it to Activity.
     */
    Context context;
    private boolean debugLogEnabled = true;
    public GalneniaBillingClient(String unityObject) {
        unityObjectName = unityObject;
    }

    private void debugLog(String message) {
        if (debugLogEnabled)
            Log.d("GalneniaBillingClient", message);
    }

    /**
     * A null event or payload is dropped. An empty payload is sent, as onInit does with "".
     */
    private void dispatchEvent(String event, String obj) {
        if ((event == null) || (obj == null))
            return;
        // A null or empty object name selects the native callbacks. In that mode an event name
        // outside the switch is silently ignored.
        if ((unityObjectName == null) || unityObjectName.isEmpty()) {
            switch (event) {
                case "onInit":
                    nativeonInit(obj);
                    break;
                case "onInitFailure":
                    nativeonInitFailure(obj);
                    break;
                case "onConsume":
                    nativeonConsume(obj);
                    break;
                case "onConsumeFailure":
                    nativeonConsumeFailure(obj);
                    break;
                case "onPurchase":
                    nativeonPurchase(obj);
                    break;
                case "onRequestFailure":
                    nativeonRequestFailure(obj);
                    break;
                case "onPurchaseFailure":
                    nativeonPurchaseFailure(obj);
                    break;
                case "onRefreshFailure":
                    nativeonRefreshFailure(obj);
                    break;
            }
        } else {
            UnityPlayer.UnitySendMessage(unityObjectName, event, obj);
        }
    }
    public void acknowledgePurchase(Purchase purchase) {
    	debugLog("acknowledgePurchase getOrderId = " + purchase.getOrderId());
		debugLog("acknowledgePurchase purchase state = " + purchase.getPurchaseState());
    	// Already acknowledged purchases are skipped with no event. Otherwise the result arrives
    	// in onAcknowledgePurchaseResponse.
    	if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
        	billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
    	}
    }

    public void consume(Purchase purchase) {
    	debugLog("consume getOrderId = " + purchase.getOrderId());
    	debugLog("consume purchase state = " + purchase.getPurchaseState());
    	ConsumeParams consumeParams =
    			ConsumeParams.newBuilder()
    				.setPurchaseToken(purchase.getPurchaseToken())
    				.build();

		// Both outcomes report the purchase token, not the product id, so Unity must map tokens
		// back to products itself.
		billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		    	if(billingResult.getResponseCode() == BillingResponseCode.OK) {
		    		dispatchEvent("onConsume",purchaseToken);

		    	} else {
		    		dispatchEvent("onConsumeFailure",purchaseToken);
		    	}
			}
		});
    }

    /**
     * After this, getPurchase and getSkuDetails return null. Any late callback dispatches
     * natively, because the object name is cleared.
     */
    public void dispose() {
        if (billingClient != null)
        {
            billingClient.endConnection();
            billingClient = null;
        }

        skuDetailsMap.clear();
        skuDetailsMap = null;

        purchaseMap.clear();
        purchaseMap = null;

        unityObjectName = null;
    }

	public Purchase getPurchase(String sku) {
		debugLog("getPurchase sku = " + sku);
		if((purchaseMap != null) && (purchaseMap.containsKey(sku))) {
			debugLog("getPurchase found sku = " + sku);
			return purchaseMap.get(sku);
		}
		return null;
	}

	public ProductDetails getSkuDetails(String sku) {
		debugLog("SkuDetails sku = " + sku);
		if((skuDetailsMap != null) && (skuDetailsMap.containsKey(sku))) {
			debugLog("SkuDetails found sku = " + sku);
			return skuDetailsMap.get(sku);
		}
		return null;
	}

	public void init(String[] inappSkus,String[] subsSkus){
		init(inappSkus, subsSkus, null);
	}

	/**
	 * Maps are recreated on each call, so calling init again discards earlier details and
	 * purchases.
	 */
	public void init(final String[] inappSkus,final String[] subsSkus,Context ctx) {
        Log.d("GalneniaBillingClient", "init GalneniaBilling version: 5.1.1");
        skuDetailsMap = new HashMap<String, ProductDetails>();
        purchaseMap = new HashMap<String, Purchase>();
        context = ctx;
		billingClient = BillingClient.newBuilder((context == null) ? UnityPlayer.currentActivity : context)
			    .enablePendingPurchases()
			    .setListener(this)
			    .build();
		// The connection is asynchronous. Success continues into refresh, while a setup error
		// sends onInitFailure with the numeric response code. A later disconnect also sends
		// onInitFailure, and no reconnect is attempted here.
		billingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingServiceDisconnected() {
				debugLog("onBillingServiceDisconnected");
				dispatchEvent("onInitFailure","onBillingServiceDisconnected");
			}

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
	    		debugLog("onBillingSetupFinished ResponseCode = " + billingResult.getResponseCode());
		    	if ( billingResult.getResponseCode() ==  BillingResponseCode.OK ) {
		    		refresh(inappSkus, subsSkus);
		    	}else {
		    		dispatchEvent("onInitFailure",String.valueOf(billingResult.getResponseCode()));
		    	}
			}

		});
	}

	/**
	 * These are used only when no Unity object name was given. Each receives the same string that
	 * would go to UnitySendMessage.
	 */
	public native void nativeonPurchase(String sku);
	public native void nativeonConsume(String sku);
	public native void nativeonInit(String sku);

	public native void nativeonConsumeFailure(String sku);
	public native void nativeonInitFailure(String sku);
	public native void nativeonRefreshFailure(String sku);

	public native void nativeonRequestFailure(String sku);
	public native void nativeonPurchaseFailure(String sku);

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
		debugLog("onAcknowledgePurchaseResponse ResponseCode = " + billingResult.getResponseCode());
		// A successful acknowledgement is reported as onConsume with the fixed payload
		// "onAcknowledgePurchaseResponse", not a product id. A failure is reported as
		// onConsumeFailure with the response code.
		if((billingResult.getResponseCode() ==  BillingResponseCode.OK)) {
    		dispatchEvent("onConsume","onAcknowledgePurchaseResponse");
		}else {
			dispatchEvent("onConsumeFailure",String.valueOf(billingResult.getResponseCode()));
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		debugLog("onPurchasesUpdated ResponseCode = " + billingResult.getResponseCode());
		// A non-OK code, including a user cancel, sends onPurchaseFailure with that code as a
		// decimal string. An OK result with a null list sends onPurchaseFailure with the OK code
		// itself.
		if((billingResult.getResponseCode() ==  BillingResponseCode.OK) && (purchases != null) ){
			for (Purchase purchase : purchases) {
				debugLog("onPurchasesUpdated purchase state = " + purchase.getPurchaseState());
	            // Pending and other non-purchased states are skipped without any event, so Unity
	            // hears nothing until a later update marks them PURCHASED.
	            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
	            	for(int i = 0;i < purchase.getProducts().size();i++) {
						debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getProducts());
						debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getOrderId());
						debugLog("onPurchasesUpdated send sku = " + purchase.getProducts().get(i));
						purchaseMap.put(purchase.getProducts().get(i), purchase);
	                	dispatchEvent("onPurchase",purchase.getProducts().get(i));
					}
	            }
	        }
		}else {
    		dispatchEvent("onPurchaseFailure",String.valueOf(billingResult.getResponseCode()));
		}
	}

	/**
	 * Returns false without dispatching when no details are cached for the id, for example before
	 * refresh completes. True means only that the purchase screen launched; the result arrives
	 * later in onPurchasesUpdated.
	 */
	public boolean purchase(String sku,String productType,String profileId) {

		debugLog("purchase sku = " + sku);
		if (skuDetailsMap != null && skuDetailsMap.get(sku) != null) {
			ProductDetails skuDetails = skuDetailsMap.get(sku);
			debugLog("purchase get skuDetails = " + skuDetails.getProductId());
			List<BillingFlowParams.ProductDetailsParams> productList;
			productList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
			// Only the exact "inapp" type string takes this branch, and any other productType is
			// treated as a subscription.
			if (productType.equals(BillingClient.ProductType.INAPP)) {
				productList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(skuDetails)
						.build());
			}
			else {
				// Always buys the subscription's first listed offer.
				String offerToken = skuDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
				debugLog("purchase offerToken = " + offerToken);
				productList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(skuDetails)
						.setOfferToken(offerToken)
						.build());
			}

			BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productList)
					.setObfuscatedAccountId(profileId)
					.setObfuscatedProfileId(profileId)
					.build();
			BillingResult billingResult;
			if(context == null) {
				billingResult = billingClient.launchBillingFlow(UnityPlayer.currentActivity, purchaseParams);
			}else {
				billingResult = billingClient.launchBillingFlow((Activity) context, purchaseParams);
			}
			debugLog("purchase ResponseCode = " + billingResult.getResponseCode());
			if(billingResult.getResponseCode() == BillingResponseCode.OK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Issues two independent queries whose callbacks may run in either order. Each owned product
	 * triggers onPurchase, so repeated calls re-send events for items already owned. purchaseMap
	 * is added to here and cleared only in refresh.
	 */
	public void queryPurchases() {

		debugLog("queryPurchases");

		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						debugLog("queryPurchases ResponseCode = " + billingResult.getResponseCode());
						if((billingResult.getResponseCode() ==  BillingResponseCode.OK) ){
							if(purchases != null){
								debugLog("queryPurchases purchases = " + purchases.size());
								for (Purchase purchase : purchases) {
								debugLog("onPurchasesUpdated purchase state = " + purchase.getPurchaseState());
									if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
										for(int i = 0;i < purchase.getProducts().size();i++) {
											debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getProducts());
											debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getOrderId());
											debugLog("onPurchasesUpdated send sku = " + purchase.getProducts().get(i));
											purchaseMap.put(purchase.getProducts().get(i), purchase);
											dispatchEvent("onPurchase",purchase.getProducts().get(i));
										}
									}

								}
							}
						}else {
							dispatchEvent("onPurchaseFailure",String.valueOf(billingResult.getResponseCode()));
						}
					}
				});
		// Same handling as the in-app query above, for subscriptions.
		billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.SUBS)
						.build(),
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
						debugLog("queryPurchases ResponseCode = " + billingResult.getResponseCode());
						if((billingResult.getResponseCode() ==  BillingResponseCode.OK) ){
							if(purchases != null) {
								debugLog("queryPurchases purchases = " + purchases.size());
								for (Purchase purchase : purchases) {
									debugLog("onPurchasesUpdated purchase state = " + purchase.getPurchaseState());
									if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
										for(int i = 0;i < purchase.getProducts().size();i++) {
											debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getProducts());
											debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getOrderId());
											debugLog("onPurchasesUpdated send sku = " + purchase.getProducts().get(i));
											purchaseMap.put(purchase.getProducts().get(i), purchase);
											dispatchEvent("onPurchase", purchase.getProducts().get(i));
										}
									}

								}
							}
						}else {
							dispatchEvent("onPurchaseFailure",String.valueOf(billingResult.getResponseCode()));
						}
					}
				});
	}

	/**
	 * Runs in this order: in-app details, then subscription details, then onInit, then
	 * queryPurchases. A failed query sends onInitFailure and skips the rest. A null or empty array
	 * skips its query, and when both are empty onInit fires at once.
	 */
	public void refresh(final String[] inappSkus,final String[] subsSkus) {

		debugLog("refresh");

		// Clearing first means getSkuDetails and getPurchase return null until the queries refill
		// the maps.
		skuDetailsMap.clear();
		purchaseMap.clear();

		if((inappSkus != null) && (inappSkus.length > 0) ) {
    		debugLog("refresh querySkuDetails inapp item");

			List<QueryProductDetailsParams.Product> productList;
			productList = new ArrayList<QueryProductDetailsParams.Product>(inappSkus.length);
			for (String sku : inappSkus) {
				debugLog("refresh add inapp item = " + sku);
				productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
			}
			QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();

			billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
					debugLog("refresh onSkuDetailsResponse inapp item ResponseCode = " + billingResult.getResponseCode());
					if((billingResult.getResponseCode() ==  BillingResponseCode.OK) ){
						if(productDetailsList != null){
							for (ProductDetails skuDetail : productDetailsList) {
								debugLog("refresh onSkuDetailsResponse inapp item m_SkuMap put " + skuDetail.getProductId());
								skuDetailsMap.put(skuDetail.getProductId(), skuDetail);
							}
						}

						// The subscription query starts only after the in-app details are stored.
						// This keeps onInit to a single firing, after both types are loaded.
						if((subsSkus != null) && (subsSkus.length > 0) ) {
							debugLog("refresh querySkuDetails subs item");

							List<QueryProductDetailsParams.Product> subproductList;
							subproductList = new ArrayList<QueryProductDetailsParams.Product>(subsSkus.length);
							for (String sku : subsSkus) {
								debugLog("refresh add subs item = " + sku);
								subproductList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build());
							}
							QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(subproductList).build();

							billingClient.queryProductDetailsAsync(params,new ProductDetailsResponseListener() {
								@Override
								public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
									debugLog("refresh onSkuDetailsResponse subs item ResponseCode = " + billingResult.getResponseCode());
									if((billingResult.getResponseCode() ==  BillingResponseCode.OK) ){
										if(productDetailsList != null) {
											for (ProductDetails skuDetail : productDetailsList) {
												debugLog("refresh onSkuDetailsResponse subs item m_SkuMap put " + skuDetail.getProductId());
												skuDetailsMap.put(skuDetail.getProductId(), skuDetail);
											}
										}
										// onInit goes out before queryPurchases, so Unity sees
										// init complete before any restored onPurchase events.
										dispatchEvent("onInit","");

										queryPurchases();
									}else {
										dispatchEvent("onInitFailure",String.valueOf(billingResult.getResponseCode()));
									}
								}
							});
						}else {
							dispatchEvent("onInit","");
							queryPurchases();
						}
					}else {
						dispatchEvent("onInitFailure",String.valueOf(billingResult.getResponseCode()));
					}
				}
			});

		}else if((subsSkus != null) && (subsSkus.length > 0) ) {
    		// Reached only when there are no in-app ids, so the subscription query runs alone.
    		debugLog("refresh querySkuDetails subs item");

			List<QueryProductDetailsParams.Product> subproductList;
			subproductList = new ArrayList<QueryProductDetailsParams.Product>(subsSkus.length);
			for (String sku : subsSkus) {
				debugLog("refresh add subs item = " + sku);
				subproductList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.SUBS).build());
			}
			QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(subproductList).build();

			billingClient.queryProductDetailsAsync(params,new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
					debugLog("refresh onSkuDetailsResponse subs item ResponseCode = " + billingResult.getResponseCode());
					if((billingResult.getResponseCode() ==  BillingResponseCode.OK) ){
						if(productDetailsList != null) {
							for (ProductDetails skuDetail : productDetailsList) {
								debugLog("refresh onSkuDetailsResponse subs item m_SkuMap put " + skuDetail.getProductId());
								skuDetailsMap.put(skuDetail.getProductId(), skuDetail);
							}
						}
						dispatchEvent("onInit","");
						queryPurchases();
					}else {
						dispatchEvent("onInitFailure",String.valueOf(billingResult.getResponseCode()));
					}
				}
			});
		}else {
			// Neither list has ids, so no detail query runs; only owned purchases are loaded.
			dispatchEvent("onInit","");
			queryPurchases();
		}
	}
	/**
	 * This affects only debugLog. The version line in init always logs.
	 */
	public void setDebugLoggingFlag(boolean enable){
		debugLogEnabled = enable;
	}
}
