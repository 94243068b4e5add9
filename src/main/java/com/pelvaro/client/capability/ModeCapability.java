package com.pelvaro.client.capability;

/**
 * Farm channel capability 4: five mode values (2 bytes each); the other side's values are taken.
 */
public class ModeCapability extends Capability {
	private int[] values;

	public ModeCapability(int a, int b, int c, int d, int e) {
		type = 4;
		values = new int[] {a, b, c, d, e};
	}

	public int getLength() {
		return 14;
	}

	public byte[] toBytes() {
		byte[] b = new byte[14];
		b[0] = 14;
		b[2] = 4;
		for (int i = 0; i < 5; i++) {
			b[4 + 2 * i] = (byte) values[i];
			b[5 + 2 * i] = (byte) (values[i] >> 8);
		}
		return b;
	}

	public int getType() {
		return type;
	}

	public Capability merge(Capability c) {
		if (!(c instanceof ModeCapability)) return null;
		int[] v = ((ModeCapability) c).values;
		return new ModeCapability(v[0], v[1], v[2], v[3], v[4]);
	}

	public boolean sameAs(Capability c) {
		return c instanceof ModeCapability && java.util.Arrays.equals(((ModeCapability) c).values, values);
	}
}
