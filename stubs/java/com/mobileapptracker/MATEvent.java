package com.mobileapptracker;

import java.util.List;

/**
 * Stand-in for the MobileAppTracker SDK's event (an ad/tracking service's SDK, not served by the
 * registries): a named event with its items, revenue and currency.
 */
public class MATEvent
{
	private final String mName;
	private List<MATEventItem> mItems;
	private double mRevenue;
	private String mCurrencyCode;
	private String mAdvertiserRefId;

	public MATEvent(String name)
	{
		mName = name;
	}

	public MATEvent withEventItems(List<MATEventItem> items)
	{
		mItems = items;
		return this;
	}

	public MATEvent withRevenue(double revenue)
	{
		mRevenue = revenue;
		return this;
	}

	public MATEvent withCurrencyCode(String currencyCode)
	{
		mCurrencyCode = currencyCode;
		return this;
	}

	public MATEvent withAdvertiserRefId(String advertiserRefId)
	{
		mAdvertiserRefId = advertiserRefId;
		return this;
	}

	@Override
	public String toString()
	{
		return String.format("%s revenue=%.2f currency=%s ref=%s items=%s", mName, mRevenue, mCurrencyCode, mAdvertiserRefId, mItems);
	}
}
