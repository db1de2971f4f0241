package com.ads.sdk.iap;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustPurchaseVerificationResult;
import com.adjust.sdk.OnPurchaseVerificationFinishedListener;
import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.user.User;
import com.mirevik.common.core.iap.IapVerificationCore;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Android bridge between in-app purchases, Adjust purchase verification and the shared
 * {@link IapVerificationCore}.
 */
public class IapBridge
{
	private static IapBridge iapBridge = null;

	private IapBridge()
	{
	}

	public static IapBridge getInstance()
	{
		if (iapBridge == null)
		{
			iapBridge = new IapBridge();
		}
		return iapBridge;
	}

	/**
	 * Submits a purchase to {@link IapVerificationCore} for verification.
	 *
	 * @param dollarValue        USD revenue
	 * @param currency           currency code
	 * @param productId          Play Store product_id
	 * @param purchaseToken      Play Store purchase_token (also the storeIdentifier)
	 * @param orderId            Play Store order_id
	 * @param localRevenueSpent  amount charged in the local currency
	 * @param localCurrencySpent currency code for localRevenueSpent
	 */
	public void submitIapForVerification(
			double dollarValue,
			String currency,
			String productId,
			String purchaseToken,
			String orderId,
			double localRevenueSpent,
			String localCurrencySpent)
	{
		// Exceptions are logged and swallowed, so the caller gets no signal that the submission
		// failed.
		try
		{
			IapVerificationCore.INSTANCE.submitForVerification(
					dollarValue,
					currency,
					productId,
					purchaseToken,
					orderId,
					localRevenueSpent,
					localCurrencySpent);
		}
		catch (Exception e)
		{
			Log.e("MireVikSDK", "IapBridge: submitIapForVerification: exception: " + e.getMessage());
		}
	}

	// Forwards the Adjust purchase verification result to IapVerificationCore; on success also
	// records the purchase value and marks the user as a payer.
	public static final class IapVerifyListener implements OnPurchaseVerificationFinishedListener
	{
		/**
		 * storeIdentifier is the purchase token, the same key sent to the core on the not_verified
		 * paths.
		 */
		private final double dollarValue;
		private final String storeIdentifier;

		public IapVerifyListener(double dollarValue, String storeIdentifier)
		{
			this.dollarValue = dollarValue;
			this.storeIdentifier = storeIdentifier;
		}

		@Override
		public void onVerificationFinished(AdjustPurchaseVerificationResult result)
		{
			try
			{
				// A null result or status becomes not_verified with code 0 and an empty message,
				// so the core always gets non-null arguments.
				final String rawStatus = (result != null) ? result.getVerificationStatus() : null;
				final String status = (rawStatus != null) ? rawStatus : "not_verified";

				final int code = (result != null) ? result.getCode() : 0;
				final String rawMessage = (result != null) ? result.getMessage() : null;
				final String safeMessage = (rawMessage != null) ? rawMessage : "";

				Log.d("MireVikSDK", "IapBridge: IapVerifyListener: verify callback — status=" + status
						+ " code=" + code + " storeIdentifier=" + storeIdentifier);

				// The match ignores case and surrounding whitespace. Any other status skips the
				// payer update but still reaches the core.
				if ("success".equalsIgnoreCase(status.trim()))
				{
					Log.d("MireVikSDK", "IapBridge: IapVerifyListener: PASSED branch — firing Android-side gated logics for storeIdentifier=" + storeIdentifier);

					// These run before the core callback, so they take effect even if that call
					// throws. The total grows by the dollar value, not the local amount.
					HistoricData.getInstance().updateIAPInDollarsData(dollarValue);
					User.getInstance().userData.isPayer = true;
				}

				IapVerificationCore.INSTANCE.handleVerifyCallback(storeIdentifier, status, code, safeMessage);
			}
			catch (Exception e)
			{
				Log.e("MireVikSDK", "IapBridge: IapVerifyListener: exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Fires the IAP attempt Adjust event, if the app has a token configured for it.
	 *
	 * @param dollarValue        USD revenue
	 * @param currency           currency code
	 * @param productId          Play Store product_id
	 * @param purchaseToken      Play Store purchase_token (storeIdentifier)
	 * @param orderId            Play Store order_id
	 * @param localRevenueSpent  amount charged in the local currency
	 * @param localCurrencySpent currency code for localRevenueSpent
	 */
	public void fireIapAttemptEvent(
			double dollarValue,
			String currency,
			String productId,
			String purchaseToken,
			String orderId,
			double localRevenueSpent,
			String localCurrencySpent)
	{
		try
		{
			Log.d("MireVikSDK", "IapBridge: fireIapAttemptEvent: entry — revenue=" + dollarValue
					+ " currency=" + currency
					+ " productId=" + productId
					+ " storeIdentifier=" + purchaseToken
					+ " orderId=" + orderId
					+ " localPrice=" + localRevenueSpent
					+ " localCurrencyCode=" + localCurrencySpent);

			// Unlike the purchase path, a missing token only skips the event; nothing is reported
			// to the core.
			String token = AdjustConstants.getBaseEventTokenForApp("iap_attempt");
			if (token == null || token.isEmpty())
			{
				Log.d("MireVikSDK", "IapBridge: fireIapAttemptEvent: no per-game EventIapAttempt token; silent skip");
				return;
			}

			// LinkedHashMap keeps the parameters in insertion order.
			Map<String, String> p = new LinkedHashMap<>();
			// Locale.US keeps a dot as the decimal separator whatever the device locale; 4.99
			// becomes "4.990000".
			p.put("revenue", String.format(Locale.US, "%.6f", dollarValue));
			p.put("currency", currency);
			p.put("productId", productId);
			p.put("storeIdentifier", purchaseToken);
			p.put("orderId", orderId);
			p.put("localRevenue", String.format(Locale.US, "%.6f", localRevenueSpent));
			p.put("localCurrency", localCurrencySpent);

			AdjustBridge.getInstance().fireAdjustEvent(token, p);

			Log.d("MireVikSDK", "IapBridge: fireIapAttemptEvent: fired (token=" + token + ")");
		}
		catch (Exception e)
		{
			Log.e("MireVikSDK", "IapBridge: fireIapAttemptEvent: exception: " + e.getMessage());
		}
	}

	/**
	 * Sends a Purchase AdjustEvent to {@code Adjust.verifyAndTrackPlayStorePurchase}; the result is
	 * delivered through {@link IapVerifyListener}.
	 *
	 * <p>If no purchase event token is configured, or an exception occurs, "not_verified" is reported
	 * to {@link IapVerificationCore} directly.
	 */
	public void verifyAndTrackPurchase(
			double dollarValue,
			String currency,
			String productId,
			String purchaseToken,
			String orderId,
			double localRevenueSpent,
			String localCurrencySpent)
	{
		try
		{
			Log.d("MireVikSDK", "IapBridge: verifyAndTrackPurchase: entry — revenue=" + dollarValue
					+ " currency=" + currency
					+ " productId=" + productId
					+ " storeIdentifier=" + purchaseToken
					+ " orderId=" + orderId
					+ " localPrice=" + localRevenueSpent
					+ " localCurrencyCode=" + localCurrencySpent);

			String purchaseEventToken = AdjustConstants.getBaseEventTokenForApp("purchase");
			if (purchaseEventToken == null || purchaseEventToken.isEmpty())
			{
				Log.d("MireVikSDK", "IapBridge: verifyAndTrackPurchase: no per-game EventPurchase token; signaling KMP not_verified to clear pending");

				// Without a token the Adjust verify listener never fires, so report not_verified here.
				IapVerificationCore.INSTANCE.handleVerifyCallback(purchaseToken, "not_verified", 0, "");
				return;
			}

			AdjustEvent event = new AdjustEvent(purchaseEventToken);
			// The Adjust revenue is the local amount and currency; dollarValue only reaches the
			// listener.
			event.setRevenue(localRevenueSpent, localCurrencySpent);
			event.setProductId(productId);
			event.setPurchaseToken(purchaseToken);
			// An empty order id leaves the event's order id unset.
			if (!orderId.isEmpty())
			{
				event.setOrderId(orderId);
			}

			// The listener reports under the purchase token, the same key used by the not_verified
			// paths.
			Adjust.verifyAndTrackPlayStorePurchase(event, new IapVerifyListener(dollarValue, purchaseToken));

			Log.d("MireVikSDK", "IapBridge: verifyAndTrackPurchase: dispatched to Adjust (token=" + purchaseEventToken + ")");
		}
		catch (Exception e)
		{
			Log.e("MireVikSDK", "IapBridge: verifyAndTrackPurchase: exception: " + e.getMessage());
			// Report not_verified so the pending purchase is cleared.
			try
			{
				// The nested try keeps a failure while reporting from escaping this method.
				IapVerificationCore.INSTANCE.handleVerifyCallback(purchaseToken, "not_verified", 0, "");
			}
			catch (Exception ignored)
			{
			}
		}
	}

}
