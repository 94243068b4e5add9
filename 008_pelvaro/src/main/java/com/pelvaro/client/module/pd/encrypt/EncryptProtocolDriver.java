/*
 * Once switched to encoding, this driver puts a one-byte command in front of traffic and applies a
 * byte-chained XOR transform. Incoming packets are parsed as commands until init command 6 or 7
 * sets cryptoActive. After that, packets carry no command byte and are transformed only while
 * decryptPending is set. Each chain key is replaced by the last ciphertext byte of every packet,
 * so packets must be handled in order.
 */
package com.pelvaro.client.module.pd.encrypt;

import com.pelvaro.client.module.pd.DriverDescriptor;
import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.util.PatchableByteStream;

import java.net.ProtocolException;
import java.util.Random;

public final class EncryptProtocolDriver extends ProtocolDriver
{

  private static final String INIT_TAG = "EncryptProtDriver>  ";

  private static final DriverDescriptor DESCRIPTOR =
    new DriverDescriptor("Encryption", 1,1, "PDCRYPT1",
      11);

  static private final int PROTO_VERSION = 1; 

  private static final boolean DEFAULT_ENABLED=false;

  // command bytes
  private static final int CMD_ENCRYPTED_DATA=1;
  private static final int CMD_PLAIN_DATA=0;

  private boolean cryptoActive = false;
  private boolean decryptPending = false;
  private byte sendKey;
  private byte recvKey;
  private byte seed;

  /**
   * Starts as a pass-through decoder, and both chain keys come from a random seed byte; for
   * example, seed 0x10 gives 0x53.
   */
  public EncryptProtocolDriver()
  {
    super(false, DESCRIPTOR);
    seed = (byte)(new Random()).nextInt();
    sendKey = (byte)(seed | 0x43);
    recvKey = (byte)(seed | 0x43);
  }

  /**
   * Runs from the last byte downward so that each step reads the previous byte while it is still
   * ciphertext; the original last byte is saved first and becomes the next key.
   */
  private final void decryptInPlace(byte data[], int start, int len)
  {
    int end = (start + len) - 1;
    byte lastByte = data[end];
    byte tmpSeed = seed;

    for (int k = end; k > start; k--)
      data[k] ^= data[k - 1] ^ tmpSeed;

    data[start] ^= sendKey ^ tmpSeed;
    sendKey = lastByte;
  }

  /**
   * Each output byte is the plain byte XOR the previous output byte (recvKey for the first) XOR
   * seed; seed 0x10, key 0x53 and bytes 01 02 give 42 50, and recvKey becomes 0x50.
   */
  private final void encryptInPlace(byte[] data, int start, int len)
  {
    int end = (start + len) - 1;
    byte tmpSeed = seed;

    data[start] ^= recvKey ^ tmpSeed;
    for (int k = start + 1; k <= end; k++) {
      data[k] ^= data[k - 1] ^ tmpSeed;
    }
    recvKey = data[end];
  }

  /**
   * The first byte picks the action and is stripped: 0 forwards, 1 decrypts and then forwards, 2
   * acknowledges and sets decryptPending, 6 and 7 run init, and any other value throws.
   */
  private void dispatchCommand(byte[] b, int off, int len) throws Exception
  {
    int cmdByte = b[off] & 0xff;
    off++;
    len--;
    switch (cmdByte)
    {
      case 0: // '\0'
        listener.receive(b, off, len);
        break;
      case 1: // '\001'
        decryptInPlace(b, off, len);
        listener.receive(b, off, len);
        break;
      case 2: // '\002'
        sendAck();
        decryptPending = true;
        break;
      case 3: // '\003'
      case 4: // '\004'
      case 5: // '\005'
      default:
        throw new ProtocolException((new StringBuffer()).append("unknown cmd byte(").append(cmdByte).append(")").toString());
      case 6: // '\006'
      case 7: // '\007'
      {
        boolean blnVerify = cmdByte == 7;
        handleCryptInit(blnVerify, b, off, len);
      }
      break;
    }
  }

  /**
   * Needs at least 9 payload bytes. The decrypted tail must equal the marker for the command, and
   * the payload is re-encrypted behind the same command byte and echoed back.
   */
  private void handleCryptInit(boolean blnVerify,byte[] b, int off, int len) throws Exception
  {
    decryptInPlace(b, off, len);
    String s = new String(b, (off + len) - 9, 9);
    byte newbuf[] = new byte[len + 1];
    System.arraycopy(b, off, newbuf, 1, len);
    encryptInPlace(newbuf, 1, newbuf.length - 1);
    if (blnVerify)
    {
      if (!"PermCrypt".equals(s))
      {
        throw new ProtocolException("encrypt init failed");
      }
      else
      {
        newbuf[0] = 7;
        cryptoActive = true;
        decryptPending = true;
      }
    }
    else
    {
      if(!"OffCrypt ".equals(s))
      {
        throw new ProtocolException("encrypt init failed");
      }
      else
      {
        newbuf[0] = 6;
        cryptoActive = true;
        decryptPending = false;
      } 
    }
    sink.send(newbuf, 0, newbuf.length);
    sink.flush();
  }

  private void sendAck() throws Exception
  {
    // The acknowledgement frame is command 4, a zero byte, then the seed.
    byte[] b = new byte[3];
    b[0] = 4;
    b[1] = 0;
    b[2] = seed;
    sink.send(b, 0, b.length);
    sink.flush();
  }

   public void setEncoding(boolean flag)
  {
    super.setEncoding(flag);
    if (flag)
    {
      sendKey = (byte)(seed | 0x43);
      recvKey = (byte)(seed | 0x43);
    }
  }

   public void writeHeader(PatchableByteStream ios)
  {
    // request the encryption driver in the header
    ios.write(1);
  }

   public void receive(byte[] b, int offset, int len) throws Exception
  {
    if (isEncoding())
    {
      if (cryptoActive)
      {
        if (decryptPending)
          decryptInPlace(b, offset, len);
        listener.receive(b, offset, len);
      } else {
        dispatchCommand(b, offset, len);
      }
    } else {
      listener.receive(b, offset, len);
    }
  }

  synchronized public void send(byte[] bytes,int index,int size) throws Exception
  {
    if(isEncoding())
    {
      if(cryptoActive)
      {
        if (decryptPending)
        {
          encryptInPlace(bytes,index,size);
        }
      }
      else {
        // When the data starts at index 1 or later, the caller's byte just before it is
        // overwritten with the command byte. Otherwise a copy with one leading slot is made; for
        // example, index 0 and size 5 become a 6-byte frame.
        if(index<1) {
          // We need an additional byte in front of the data for the command byte.
          byte[] tmp=new byte[size+1];
          System.arraycopy(bytes,index,tmp,1,size);
          bytes=tmp;
          index=1;
        }
        if(decryptPending){
          bytes[index-1]=CMD_ENCRYPTED_DATA;
          encryptInPlace(bytes,index,size);
        }else{
          bytes[index-1]=CMD_PLAIN_DATA;//don't encrypt
        }
        index--;
        size++;
      }
    }
    sink.send(bytes,index,size);
  }

} // class EncryptProtocolDriver
