/*
 * Shows one AgentLicense as a LinearLayout row: setData copies its company name, combined location
 * and license status text into three public TextViews, which must be assigned before setData is
 * called.
 */
package com.dramerix.manywine.widget;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.dramerix.manywine.model.AgentLicense;

public class ItemAgentLicense extends LinearLayout
{
	public TextView companyNameView;
	public TextView locationView;
	public TextView licenseStatusView;

	public void setData(AgentLicense agentlicense)
	{
		companyNameView.setText(agentlicense.getCompanyName());
		// The parent location name and the location name are joined with no separator, so "A" and
		// "B" show as "AB".
		locationView.setText((new StringBuilder()).append(agentlicense.getParentLocationName()).append(agentlicense.getLocationName()).toString());
		licenseStatusView.setText(agentlicense.getLicenseStatusDesc());
	}

	protected ItemAgentLicense()
	{
		super(null);
	}
}
