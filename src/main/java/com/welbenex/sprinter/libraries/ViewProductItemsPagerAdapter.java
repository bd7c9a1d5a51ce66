/*
 * Builds one pager page per filter string, creating each page's fragment lazily and caching it by
 * position, with tab titles read from a string resource chosen per filter. init must run before
 * the pager queries the adapter, because the count, titles and cache all come from the lists it
 * stores.
 */
package com.welbenex.sprinter.libraries;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;

public class ViewProductItemsPagerAdapter extends FragmentPagerAdapter {
	private Context ctx;
	
	private List<String> filters;
	private HashMap<String, Integer> filterHeadings;
	
	public Fragment[] fragments;
	
	public ViewProductItemsPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	
	public void init(Context ctx, List<String> filters, HashMap<String, Integer> filterHeadings) {
		this.filters = filters;
		this.filterHeadings = filterHeadings;
		this.ctx = ctx;
		
		// The cache length equals the filter count, so every position getCount reports indexes it.
		this.fragments = new Fragment[filters.size()];
		for (int i = 0; i < filters.size(); i++) {
			this.fragments[i] = null;
		}
	}

	@Override
	public Fragment getItem(int position) {
		if (fragments[position] == null) {
			ViewProductItemsFragment f = new ViewProductItemsFragment();
			f.position = position;
			// Kept in the arguments too, so a page the fragment manager restores knows its status
			Bundle arguments = new Bundle();
			arguments.putInt("position", position);
			f.setArguments(arguments);
			
			fragments[position] = f;
		}
		
		return fragments[position];
	}

	/**
	 * Pages the fragment manager restores are not made by getItem, so they are kept here too.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Replaces the cached entry with the fragment actually attached, whether newly built or
		// restored.
		fragments[position] = (Fragment) super.instantiateItem(container, position);
		return fragments[position];
	}

	@Override
	public int getCount() {
		return filters.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Every filter needs a heading entry; a missing key yields null and unboxing it throws
		// NullPointerException.
		int title = filterHeadings.get(filters.get(position));
		
		return ctx.getText(title);
	}

}
