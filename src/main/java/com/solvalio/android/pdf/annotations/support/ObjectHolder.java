/*
 * Keeps three object slots that all start as the constructor's argument; the first two have
 * setters, while the third always keeps that initial value.
 */
package com.solvalio.android.pdf.annotations.support;

public class ObjectHolder
{
	private Object primary;
	private Object secondary;
	private Object tertiary;

	public Object getPrimary()
	{
		return primary;
	}

	public Object getSecondary()
	{
		return secondary;
	}

	public void setSecondary(Object secondary)
	{
		this.secondary = secondary;
	}

	public void setPrimary(Object primary)
	{
		this.primary = primary;
	}

	/**
	 * Passing null leaves every slot null until a setter replaces the first two.
	 */
	public ObjectHolder(Object p)
	{
		primary = p;
		secondary = p;
		tertiary = p;
	}

	public Object getTertiary()
	{
		return tertiary;
	}
}
