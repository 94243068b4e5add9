package com.pelvaro.client.Ui;

public interface ButtonStateListener
{
	/* Flag bits passed to setFlags:
	 */
	int FLAG_FIRST = 0x01;
	/**
	 * These are single bits, so they may be combined with OR in one mask.
	 */
	int FLAG_SECOND = 0x02;
	int FLAG_THIRD = 0x04;
	int FLAG_FOURTH = 0x08;

	public void setFlags(int mask);
}
