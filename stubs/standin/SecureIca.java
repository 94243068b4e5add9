/*
 * Server side of SecureICA encryption for the session server stand-in (input line "secure"): a
 * host program's part, written from what the client's SecureICA protocol driver reads and
 * writes, computing with the JDK's Diffie-Hellman and an RC5 of its own (never the client's
 * classes). Every packet carries a header byte: 0 plain, 1 encrypted, 2 the server's hello, 3 the
 * client's public value. The hello offers the parameters the client asked for in its protocol
 * module (22 bytes), then the server's public value and the PKCS#3 group; "secure weak" offers a
 * smaller prime than asked. From the agreed secret: the client's decrypt key (16 bytes), its
 * encrypt key (16), the data keys of its level (0, 5, 7 or 16 bytes each), a nonce (8), then its
 * decrypt IV and encrypt IV (8 each). Each message is RC5-32 CBC from the IV, padded to whole
 * blocks, the last byte the pad length (1 to 8).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

class SecureIca {
    final boolean weak;
    byte[] asked, clientValue;
    int header; // of the next packet before the keys: 0 plain, 2 the hello
    int[] sendSchedule, recvSchedule;
    byte[] sendIv, recvIv;
    int rounds;

    SecureIca(String mode) {
        weak = mode.trim().equals("weak");
    }

    /** Keeps the parameters of the client's SecureICA protocol module (protocol 11). */
    void request(byte[] c) {
        if ((c[0] & 0xFF) == 1 && c.length >= 65 && c[6] == 4 && c[39] == 11) asked = Arrays.copyOfRange(c, 43, 65);
    }

    /** Sends the hello, reads the client's public value and sets up the keys both ways. */
    void handshake(SessionServer server) throws Exception {
        if (asked == null) throw new IOException("the client asked for no SecureICA");
        int level = asked[0], primeBytes = SessionServer.readShort(asked, 4);
        if (weak) primeBytes /= 2;
        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DH");
        generator.init(primeBytes * 8);
        AlgorithmParameters group = generator.generateParameters();
        DHParameterSpec spec = group.getParameterSpec(DHParameterSpec.class);
        KeyPairGenerator keys = KeyPairGenerator.getInstance("DH");
        keys.initialize(spec);
        KeyPair pair = keys.generateKeyPair();
        byte[] value = unsigned(((DHPublicKey) pair.getPublic()).getY(), primeBytes);
        byte[] ber = group.getEncoded();

        // the offer in the order the client reads it: version, unique parameters, prime size,
        // key lengths (auth encrypt, auth decrypt, data encrypt, data decrypt), then the rounds
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        int[] offer = {asked[1], asked[3], primeBytes, at(10), at(6), at(18), at(14), at(12), at(8), at(20), at(16)};
        for (int v : offer) SessionServer.writeShort(p, v);
        int[] blocks = {30, value.length, 30 + value.length, ber.length};
        for (int v : blocks) SessionServer.writeShort(p, v);
        p.write(value, 0, value.length);
        p.write(ber, 0, ber.length);
        SessionServer.say("server> SecureICA hello, level " + level + ", prime " + primeBytes * 8 + " bits", p.toByteArray(), 0);
        header = 2;
        server.sendPacket(p.toByteArray(), false);
        while (clientValue == null) {
            if (server.readChunk(0) == null) throw new IOException("connection closed in the key exchange");
        }
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(
                new DHPublicKeySpec(new BigInteger(1, clientValue), spec.getP(), spec.getG())), true);
        byte[] s = unsigned(new BigInteger(1, agreement.generateSecret()), primeBytes);
        int dataKey = level == 20 ? 5 : level == 30 ? 7 : level == 40 ? 16 : 0, ivs = 32 + 2 * dataKey + 8;
        rounds = at(12);
        sendSchedule = schedule(Arrays.copyOfRange(s, 0, 16));
        recvSchedule = schedule(Arrays.copyOfRange(s, 16, 32));
        sendIv = Arrays.copyOfRange(s, ivs, ivs + 8);
        recvIv = Arrays.copyOfRange(s, s.length >= ivs + 16 ? ivs + 8 : ivs, s.length >= ivs + 16 ? ivs + 16 : ivs + 8);
        System.out.println("SecureICA keys agreed: level " + level + ", RC5 with " + rounds + " rounds");
    }

    private int at(int i) {
        return SessionServer.readShort(asked, i);
    }

    /** A server packet: header byte, then the data, encrypted once the keys are agreed. */
    byte[] wrap(byte[] b) {
        if (sendSchedule == null) {
            byte[] w = new byte[b.length + 1];
            w[0] = (byte) header;
            header = 0;
            System.arraycopy(b, 0, w, 1, b.length);
            return w;
        }
        byte[] w = new byte[1 + ((b.length + 8) & ~7)];
        w[0] = 1;
        System.arraycopy(b, 0, w, 1, b.length);
        w[w.length - 1] = (byte) (w.length - 1 - b.length);
        byte[] chain = sendIv.clone();
        for (int i = 1; i < w.length; i += 8) {
            for (int k = 0; k < 8; k++) w[i + k] ^= chain[k];
            block(sendSchedule, w, i, true);
            chain = Arrays.copyOfRange(w, i, i + 8);
        }
        return w;
    }

    /** A client packet without its header byte, decrypted; its public value is kept aside. */
    byte[] unwrap(byte[] b) throws IOException {
        if (b.length == 0) return b;
        if (b[0] == 3) {
            clientValue = Arrays.copyOfRange(b, 7, 7 + SessionServer.readShort(b, 5));
            SessionServer.say("client> SecureICA public value", clientValue, 0);
            return new byte[0];
        }
        if (b[0] != 1) return Arrays.copyOfRange(b, 1, b.length);
        byte[] chain = recvIv.clone();
        for (int i = 1; i + 8 <= b.length; i += 8) {
            byte[] next = Arrays.copyOfRange(b, i, i + 8);
            block(recvSchedule, b, i, false);
            for (int k = 0; k < 8; k++) b[i + k] ^= chain[k];
            chain = next;
        }
        int pad = b[b.length - 1] & 0xFF;
        if (pad < 1 || pad > 8 || pad > b.length - 1) throw new IOException("bad SecureICA padding " + pad);
        return Arrays.copyOfRange(b, 1, b.length - pad);
    }

    /** RC5-32 key schedule with the client's rounds. */
    int[] schedule(byte[] key) {
        int[] l = new int[(key.length + 3) / 4], s = new int[2 * rounds + 2];
        for (int i = key.length - 1; i >= 0; i--) l[i / 4] = (l[i / 4] << 8) | (key[i] & 0xFF);
        s[0] = 0xB7E15163;
        for (int i = 1; i < s.length; i++) s[i] = s[i - 1] + 0x9E3779B9;
        int a = 0, b = 0;
        for (int k = 0; k < 3 * Math.max(s.length, l.length); k++) {
            a = s[k % s.length] = Integer.rotateLeft(s[k % s.length] + a + b, 3);
            b = l[k % l.length] = Integer.rotateLeft(l[k % l.length] + a + b, a + b);
        }
        return s;
    }

    /** One RC5-32 block at w[i], words little-endian. */
    void block(int[] s, byte[] w, int i, boolean encrypt) {
        int a = word(w, i), b = word(w, i + 4);
        if (encrypt) {
            a += s[0];
            b += s[1];
            for (int r = 1; r <= rounds; r++) {
                a = Integer.rotateLeft(a ^ b, b) + s[2 * r];
                b = Integer.rotateLeft(b ^ a, a) + s[2 * r + 1];
            }
        } else {
            for (int r = rounds; r >= 1; r--) {
                b = Integer.rotateRight(b - s[2 * r + 1], a) ^ a;
                a = Integer.rotateRight(a - s[2 * r], b) ^ b;
            }
            a -= s[0];
            b -= s[1];
        }
        for (int k = 0; k < 4; k++) {
            w[i + k] = (byte) (a >>> 8 * k);
            w[i + 4 + k] = (byte) (b >>> 8 * k);
        }
    }

    static int word(byte[] w, int i) {
        return (w[i] & 0xFF) | (w[i + 1] & 0xFF) << 8 | (w[i + 2] & 0xFF) << 16 | (w[i + 3] & 0xFF) << 24;
    }

    static byte[] unsigned(BigInteger v, int length) {
        byte[] b = v.toByteArray(), out = new byte[length];
        int n = Math.min(b.length, length);
        System.arraycopy(b, b.length - n, out, length - n, n);
        return out;
    }
}
