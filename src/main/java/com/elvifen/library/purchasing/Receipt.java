package com.elvifen.library.purchasing;

/**
 * The store's proof of one purchase: the product bought, the store's signed purchase data and its
 * signature. EntitlementService.addReceipt hands it to the entitlement server, which checks it.
 */
public class Receipt
{
	public final String	productId;
	public final String	purchaseData;
	public final String	signature;

	public Receipt(String productId, String purchaseData, String signature)
	{
		this.productId = productId;
		this.purchaseData = purchaseData;
		this.signature = signature;
	}
}
