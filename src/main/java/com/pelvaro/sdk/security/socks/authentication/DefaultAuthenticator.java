/*
 * Runs the client side of SOCKS5 method negotiation on a Socks5ProxySocket and then any credential
 * exchange the proxy asks for. It offers no authentication, method 0x80 and, only when a
 * RelayHandle already holds an association for the socket, method 0x81. For 0x80 or 0x81 it loops
 * over server messages. Credential requests become Credential arrays: destination, token and
 * introduction entries are answered automatically, and the GetCredentials provider is asked for
 * the rest before the responses are written back. Received tokens are stored as RelayHandle
 * associations for later connections. End of stream gives Socks5Exception code 11, and protocol or
 * refusal errors give code 10.
 */
package com.pelvaro.sdk.security.socks.authentication;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.socks.client.Socks5ProxySocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public class DefaultAuthenticator implements Authenticator {
   /**
    * The object that provides the required credentials.
    */
   private GetCredentials credentialsProvider;

   /**
    * Constructor is private so no empty instances are created.
    */
   private DefaultAuthenticator() {
   }

   /**
    * Constructor for the DefaultAuthenticator class.
    *
    * @param gc the credentials provider which will be used to get credentials from the user.
    */
   public DefaultAuthenticator(GetCredentials gc) {
      // The provider serves two roles: it shows plain server messages when called with a null
      // array, and it fills in prompted credentials otherwise.
      credentialsProvider = gc;
   }

   /**
    * Reads a token of the given length, growing the buffer as data arrives.
    */
   private static byte[] readToken(DataInputStream dis, int length) throws IOException, Socks5Exception {
      // The buffer is capped at 8192 bytes, so a large declared length is not allocated up front;
      // for example, 20000 bytes arrive in reads of at most 8192 until remaining reaches zero.
      byte[] buf = new byte[Math.min(length, 8192)];
      ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
      int remaining = length;
      while (remaining > 0) {
         int j = dis.read(buf, 0, Math.min(buf.length, remaining));
         // The stream ended before the declared token length arrived.
         if (j == -1) {
            throw new Socks5Exception((byte) 11);
         }
         out.write(buf, 0, j);
         remaining -= j;
      }
      return out.toByteArray();
   }

   /**
    * Completes the SOCKS5 handshake.
    *
    * @param s The socket the handshake will be attempted on.
    * @throws IOException      Failure reading/writing to Stream.
    * @throws Socks5Exception  Some other error occured.
    */

   public void beginSocks5Handshake(Socks5ProxySocket s) throws IOException, Socks5Exception {


      // Greeting: version 5, method count 2, then methods 0, 0x80 and 0x81; only 2 + A[1] bytes
      // are sent, so 0x81 goes out only when the count is raised to 3.
      byte A[] = {5, 2, 0, (byte) 0x80, (byte) 0x81};
      RelayHandle rh;

      // Let's see if we've established an association.
      rh = new RelayHandle(s);
      // The association is the token stored for this socket's relay by an earlier handshake; it is
      // null when none is held.
      byte[] association = (byte[]) rh.getAssociation();

      if (association != null)
         A[1]++;

      // Offer the authentication methods
      s.getOutputStream().write(A, 0, (byte) (2 + A[1]));
      s.getOutputStream().flush();


      // A is reused for the two-byte reply: the version, then the method the server chose.
      A = new byte[2];

      int r = A.length;

      // The loop repeats until both reply bytes have arrived, since a single read may return only
      // one.
      while (r > 0) {

         int i = s.getInputStream().read(A, A.length - r, r);
         if (i == -1)
            throw new Socks5Exception((byte) 11);
         else
            r -= i;
      }

      // Any reply version other than 5 is refused with code 10.
      if (A[0] != 5) {
         throw new Socks5Exception((byte) 10);
      }

      DataOutputStream dos = new DataOutputStream(s.getOutputStream());
      DataInputStream dis = new DataInputStream(s.getInputStream());
      // Look at authentication method returned.
      // Should be zero, 0x80 or 0x81 only.
      // If it's 0x80 or 0x81 we need to hand it over to
      // the callback.
      switch (A[1] & 0xff) {
         case 0:
            // No authentication needed.
            return;

         // Method 0x81 begins with an unsolicited response frame carrying one credential of type 7
         // (TOKENTOSERVER): a 4-byte big-endian length, then the stored association bytes.
         case 0x81:
            // Send the stored association first.
            dos.write(new byte[]{1, 0, 1, 7});
            dos.writeInt(association.length);
            dos.write(association);
            dos.flush();
            // Note fall through logic here.

         case 0x80:

            // Credential exchange expected.
            boolean done = false;
            // Each pass reads one server message whose first byte selects its kind: 1 is a
            // credential request, and any other value is a final status. The loop ends only after
            // a status message; a credential request leaves done false, so the status that follows
            // is read next.
            while (!done) {
               int i = dis.read();
               StringBuffer sb = null;
               if (i < 0) {
                  // We've lost our connection.
                  throw new Socks5Exception((byte) 11);
               }

               switch (i) {

                  // Status 0 is success: done is set and control falls into the shared status
                  // reader with a result code of 0.
                  case 0:
                     done = true;
                     // Fall through to read the final message.

                  default:
                     // Any value other than 0 or 1 is a failure code. Its optional message is
                     // still read and shown before the exception is thrown.
                     int resultCode = i;
                     if (!done) {
                        // This is the result code.
                        // it's non-zero.
                        done = true;
                     }

                     // Read the rest of the response
                     i = dis.read();
                     if (i < 0) {
                        // We've lost our connection.
                        throw new Socks5Exception((byte) 11);
                     }
                     // The message length counts characters, and readChar consumes two big-endian
                     // bytes each, so a length of 3 reads 6 bytes.
                     if (i > 0) {
                        sb = new StringBuffer(i);
                        for (int j = 0; j < i; j++) {
                           char ch = dis.readChar();
                           if (ch < 0) {
                              throw new Socks5Exception((byte) 11);
                           }
                           sb.append(ch);
                        }
                     }
                     // Read the number of credentials; none expected here.
                     i = dis.read();
                     if (i < 0) {
                        // We've lost our connection.
                        throw new Socks5Exception((byte) 11);
                     }
                     // A status message must declare zero credentials; otherwise it is refused
                     // with code 10.
                     if (i != 0) {
                        // Non zero credential count. Unexpected.
                        throw new Socks5Exception((byte) 10);
                     } else if (sb != null) {
                        // Pass sb to the provider.
                        credentialsProvider.getCredentials(sb.toString(), null);
                     }
                     if (resultCode != 0) {
                        throw new Socks5Exception((byte) 10);
                     }
                     break;

                  // A credential request carries an optional introduction text, a count byte, then
                  // that many typed credential entries.
                  case 1:

                     i = dis.read();
                     if (i < 0) {
                        // We've lost our connection.
                        throw new Socks5Exception((byte) 11);
                     }
                     if (i > 0) {
                        sb = new StringBuffer(i);
                        for (int j = 0; j < i; j++) {
                           char ch = dis.readChar();
                           if (ch < 0) {
                              throw new Socks5Exception((byte) 11);
                           }
                           sb.append(ch);
                        }
                     }


                     // Read the number of credentials.

                     i = dis.read();
                     if (i < 0) {
                        // We've lost our connection.
                        throw new Socks5Exception((byte) 11);
                     }

                     // The count comes from one unsigned byte, so a request holds at most 255
                     // credentials, and the echoed count byte below fits.
                     Credential[] cs = new Credential[i];
                     for (int k = 0; k < cs.length; k++) {
                        cs[k] = new Credential();
                        Object credResponse = null;
                        int which = Credential.UNKNOWN;

                        // Create a new credential. Read out the type, and then
                        // read out the prompt.


                        i = dis.read();
                        if (i < 0) {
                           // We've lost our connection.
                           throw new Socks5Exception((byte) 11);
                        }
                        which = (byte) i;
                        // Types 9 (UNKNOWN) and above are refused with code 10.
                        if (Credential.UNKNOWN <= which) {
                           // Undefined types are not allowed
                           throw new Socks5Exception((byte) 10);
                        }
                        // An introduction carries a SOCKS5-style address header (5, 1, 0, address
                        // type), an address, a port and a token; it is answered with NOTOKEN, so
                        // an empty token goes back.
                        if (Credential.INTRODUCTION == which) {

                           // answer to introductory payload.
                           cs[k].setup("", (byte) which);
                           cs[k].setResponse(Credential.NOTOKEN);
                           byte buffer[] = new byte[4];
                           for (i = buffer.length; i > 0; ) {
                              int j = dis.read(buffer, buffer.length - i, i);
                              if (j == -1) {
                                 throw new Socks5Exception((byte) 11);
                              } else {
                                 i -= j;
                              }
                           }
                           String relayHost;

                           if (buffer[0] != 5 || buffer[1] != 1 || buffer[2] != 0) {
                              throw new Socks5Exception((byte) 10);
                           }

                           if (1 == buffer[3]) {
                              for (i = buffer.length; i > 0; ) {
                                 int j = dis.read(buffer, buffer.length - i, i);
                                 if (j == -1) {
                                    throw new Socks5Exception((byte) 11);
                                 } else {
                                    i -= j;
                                 }
                              }
                              relayHost = "" + (buffer[0] & 0xff) + "." + (buffer[1] & 0xff) + "." + (buffer[2] & 0xff) + "." + (buffer[3] & 0xff);
                           } else if (3 != buffer[3]) {
                              throw new Socks5Exception((byte) 10);
                           } else {
                              i = dis.read();
                              if (i < 0) {
                                 throw new Socks5Exception((byte) 11);
                              }


                              if (0 == i) {
                                 throw new Socks5Exception((byte) 10);
                              }
                              StringBuffer sbuf = new StringBuffer(i);
                              for (int m = 0; m < i; m++) {
                                 int j = dis.read();
                                 if (j < 0) {
                                    throw new Socks5Exception((byte) 11);
                                 }
                                 sbuf.append((char) j);
                              }
                              relayHost = sbuf.toString();
                           }

                           // The port is read as an unsigned 16-bit value, followed by a 4-byte
                           // token length; a length of zero or less yields NOTOKEN.
                           int port = dis.readShort() & 0xffff;
                           i = dis.readInt();
                           if (i > 0) {
                              credResponse = readToken(dis, i);
                           } else {
                              credResponse = Credential.NOTOKEN;
                           }
                           // Remember the token for that relay.
                           RelayHandle rhnew = new RelayHandle(InetAddress.getByName(relayHost), port);
                           // The token is saved against the introduced relay's host and port, not
                           // against this socket's relay.
                           rhnew.setAssociation(credResponse);
                        } else if (Credential.TOKENFROMSERVER == which || Credential.TOKENTOSERVER == which) {
                           cs[k].setup("", (byte) which);
                           i = dis.readInt();
                           if (i > 0) {
                              credResponse = readToken(dis, i);
                           } else {
                              credResponse = Credential.NOTOKEN;
                           }
                        } else {

                           i = dis.read();
                           if (i < 0) {
                              throw new Socks5Exception((byte) 11);
                           }
                           if (i > 0) {
                              StringBuffer promptBuf = new StringBuffer(i);
                              for (int j = 0; j < i; j++) {
                                 char ch = dis.readChar();
                                 if (ch < 0) {
                                    throw new Socks5Exception((byte) 11);
                                 }
                                 promptBuf.append(ch);
                              }
                              // setup strips a '&' from the prompt and records the following
                              // character as the mnemonic.
                              cs[k].setup(promptBuf.toString(), (byte) which);
                           } else {
                              // No prompt.
                              cs[k].setup("", (byte) which);
                           }
                        }

                        // The destination answer is a SOCKS5 connect request (05 01 00 03, length,
                        // host, port) packed two bytes per char, high byte first, because char
                        // responses are written with writeChar. For host "ab" the array holds 5
                        // chars: 05 01 00 03 02 61 62, port high, port low, and a zero pad. For
                        // "abc" the 10 bytes fit exactly with no pad.
                        if (Credential.DESTINATION == which) {

                           // Create the response
                           byte[] hostBytes = s.getDestinationHost().getBytes();
                           char[] request = new char[(8 + hostBytes.length) / 2];
                           // 05 01 00 03 <len> <host bytes> <port high> <port low>
                           request[0] = 0x0501;
                           request[1] = 0x0003;
                           // The host's length byte and its first byte share char 2, so the host
                           // needs at least one byte.
                           request[2] = (char) ((hostBytes.length << 8) | (hostBytes[0] & 0xff));
                           int j = 0;
                           // Each pass packs the next two host bytes, starting from the second
                           // byte of the host.
                           for (j = 0; j < (hostBytes.length - 1) / 2; j++) {
                              request[3 + j] = (char) ((hostBytes[2 * j + 1] << 8) | (hostBytes[2 * j + 2] & 0xff));
                           }
                           // If the host length is odd, the remaining bytes pair up evenly and the
                           // port fills one whole char; if even, the last host byte shares a char
                           // with the port's high byte, and the low byte is followed by a zero
                           // pad.
                           if (1 == (hostBytes.length % 2)) {
                              request[3 + j] = (char) (s.getDestinationPort() & 0xFFFF);
                           } else {
                              request[3 + j] = (char) ((hostBytes[hostBytes.length - 1] << 8) |
                                      (((s.getDestinationPort() >> 8)) & 0xff));
                              request[4 + j] = (char) ((s.getDestinationPort() & 0xff) << 8);
                           }
                           // For TOKENFROMSERVER, the token just read becomes this socket relay's
                           // association for later handshakes. For TOKENTOSERVER, the response is
                           // whatever association the relay holds, possibly null, which is sent as
                           // length 0.
                           cs[k].setResponse(request);
                        } else if (Credential.TOKENFROMSERVER == which) {
                           // Save away our token.
                           rh.setAssociation(credResponse);
                           // Nothing to send back.
                           cs[k].setResponse(Credential.NOTOKEN);
                        } else if (Credential.TOKENTOSERVER == which) {
                           // Send back the token held for this relay, if any.
                           Object o = rh.getAssociation();
                           cs[k].setResponse(o);
                        }

                     }
                     // Got the credentials defined in the array. Now issue a call back.
                     int rc;
                     // The provider is asked again while it reports a positive count short of the
                     // array length; 0 and -1 then end the handshake with code 10.
                     do {
                        rc = credentialsProvider.getCredentials(sb == null ? null : sb.toString(), cs);

                     } while (rc > 0 && rc != cs.length && rc != -1);

                     if (0 == rc) {
                        throw new Socks5Exception((byte) 10);
                     }
                     if (-1 == rc) {
                        throw new Socks5Exception((byte) 10);
                     }
                     // OK - complete the data transport here.
                     dos.write(new byte[]{1, 0, (byte) cs.length});
                     for (int l = 0; l < cs.length; l++) {
                        byte tt = cs[l].getType();
                        Object response = cs[l].getResponse();
                        dos.writeByte(tt & 0xff);
                        if (Credential.INTRODUCTION == tt ||
                                Credential.TOKENFROMSERVER == tt || Credential.TOKENTOSERVER == tt) {
                           byte[] token = (null == response || Credential.NOTOKEN == response) ? null : (byte[]) response;
                           if (null == token) {
                              dos.writeInt(0);
                           } else {
                              dos.writeInt(token.length);
                              dos.write(token);
                           }
                        } else {
                           // This is assumed to be a char array.
                           char[] cp = (char[]) response;
                           int q = cp.length;
                           // The character count must fit one byte, so only the first 255
                           // characters of a longer response are sent.
                           if (q > 255) {
                              q = 255;
                           }
                           dos.writeByte(q);
                           for (int charIndex = 0; charIndex < q; charIndex++) {
                              dos.writeChar(cp[charIndex]);
                           }
                        }

                     }
                     // After a credential response the outer loop continues to read the server's
                     // status message.
                     dos.flush();

                     // All done.
                     break;
               }
            }

            return;

         // Any method other than 0, 0x80 or 0x81, including 0xff (no acceptable method), is
         // refused with code 10.
         default:
            throw new Socks5Exception((byte) 10);
      }


   }

}
