// Part of the stand-in for the crypto library (see hb): the RC5 block cipher with 32-bit words
// (RC5-32/r/b), which the JDK doesn't have. Written from the cipher's definition: the key
// schedule mixes the key into 2r + 2 words built from the constants P32 and Q32; each block is
// two little-endian words, run through r rounds of xor, data-dependent rotation and addition.
package com.rsa.b;

final class Rc5 {
    private static final int P32 = 0xB7E15163, Q32 = 0x9E3779B9;

    private final int[] s;
    private final int rounds;

    Rc5(byte[] key, int rounds) {
        this.rounds = rounds;
        int c = Math.max(1, (key.length + 3) / 4);
        int[] l = new int[c];
        for (int i = key.length - 1; i >= 0; i--)
            l[i / 4] = (l[i / 4] << 8) + (key[i] & 0xFF);
        int t = 2 * rounds + 2;
        s = new int[t];
        s[0] = P32;
        for (int i = 1; i < t; i++)
            s[i] = s[i - 1] + Q32;
        int a = 0, b = 0;
        for (int k = 0, i = 0, j = 0; k < 3 * Math.max(t, c); k++, i = (i + 1) % t, j = (j + 1) % c) {
            a = s[i] = Integer.rotateLeft(s[i] + a + b, 3);
            b = l[j] = Integer.rotateLeft(l[j] + a + b, a + b);
        }
    }

    void encrypt(byte[] block, int at) {
        int a = word(block, at) + s[0], b = word(block, at + 4) + s[1];
        for (int i = 1; i <= rounds; i++) {
            a = Integer.rotateLeft(a ^ b, b) + s[2 * i];
            b = Integer.rotateLeft(b ^ a, a) + s[2 * i + 1];
        }
        put(block, at, a);
        put(block, at + 4, b);
    }

    void decrypt(byte[] block, int at) {
        int a = word(block, at), b = word(block, at + 4);
        for (int i = rounds; i >= 1; i--) {
            b = Integer.rotateRight(b - s[2 * i + 1], a) ^ a;
            a = Integer.rotateRight(a - s[2 * i], b) ^ b;
        }
        put(block, at, a - s[0]);
        put(block, at + 4, b - s[1]);
    }

    void clear() {
        java.util.Arrays.fill(s, 0);
    }

    private static int word(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static void put(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
