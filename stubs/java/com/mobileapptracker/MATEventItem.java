package com.mobileapptracker;

/**
 * Stand-in for the MobileAppTracker SDK's event item (an ad/tracking service's SDK, not served by
 * the registries): one bought item.
 */
public class MATEventItem
{
	private final String mItem;
	private int mQuantity;
	private double mUnitPrice;
	private double mRevenue;

	public MATEventItem(String item)
	{
		mItem = item;
	}

	public MATEventItem withQuantity(int quantity)
	{
		mQuantity = quantity;
		return this;
	}

	public MATEventItem withUnitPrice(double unitPrice)
	{
		mUnitPrice = unitPrice;
		return this;
	}

	public MATEventItem withRevenue(double revenue)
	{
		mRevenue = revenue;
		return this;
	}

	@Override
	public String toString()
	{
		return String.format("%s x%d unitPrice=%.2f revenue=%.2f", mItem, mQuantity, mUnitPrice, mRevenue);
	}
}
