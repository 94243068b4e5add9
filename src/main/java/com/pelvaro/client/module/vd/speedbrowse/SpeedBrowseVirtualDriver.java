/*
 * Runs the SpeedBrowse virtual channel. process() decodes each incoming message and either feeds
 * it into a SpeedBrowseChunkStore (create, grow or finish a chunk) or handles capability
 * negotiation: a bind request gets a bind response, and a bind commit overwrites the settings
 * fields. The store is created in process(IcaProfileReader) and handed to a ThinwireVirtualDriver
 * peer in onPeer.
 */
package com.pelvaro.client.module.vd.speedbrowse;

import com.pelvaro.client.icaprofile.IcaProfileReader;
import com.pelvaro.client.module.vd.FieldType;
import com.pelvaro.client.module.vd.PackedRecord;
import com.pelvaro.client.module.vd.RecordSet;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.module.vd.WireOrder;
import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;

import java.io.IOException;
import java.net.ProtocolException;

public final class SpeedBrowseVirtualDriver extends VirtualDriver {

  private static final String LOG_PREFIX = "SpeedBrowseVirtual> ";

  private static final VirtualDriverInfo CHANNEL_INFO = new VirtualDriverInfo(
          "SpeedBrowse",
          1,
          1,
          "CTXSBR\0",
          131072,
          0,
          0
  );

  private static final byte CMD_CREATE_CHUNK = 2;
  private static final byte CMD_GROW_CHUNK = 3;
  private static final byte CMD_FINISH_CHUNK = 4;
  private static final byte CMD_BIND_REQUEST = 5;
  private static final byte CMD_BIND_COMMIT = 7;
  private static final byte CMD_BIND_RESPONSE = 6;

  /**
   * Keys of the capability records. applyBindCommit looks records up by the literal keys 1 to 6,
   * so these values must stay in step with it.
   */
  private static final int STATUS_CODE_1 = 1;
  private static final int STATUS_CODE_2 = 2;
  private static final int STATUS_CODE_3 = 3;
  private static final int STATUS_CODE_4 = 4;
  private static final int STATUS_CODE_5 = 5;
  private static final int STATUS_CODE_6 = 6;

  private static final int FLAG_BIT_1 = 0x01;
  private static final int FLAG_BIT_2 = 0x02;
  private static final int FLAG_BIT_3 = 0x04;
  private static final int FLAG_BIT_4 = 0x08;
  private static final int FLAG_BIT_5 = 0x10;

  private static final int FEATURE_LEVEL_2 = 2;
  private static final int FEATURE_LEVEL_1 = 1;

  private static final int NO_OPTION = 0;
  private static final int DEFAULT_OPTION = 1;

  /**
   * Settings offered to the server. A bind commit may overwrite each one, but buildCapabilities
   * reads them only on its first call.
   */
  private boolean speedBrowseEnabled = true;
  private int protocolVersion = 1;
  private int chunkSize = 1024;
  private int maxChunkSize = 4096;
  private int windowSize = 3;
  private boolean cacheEnabled = true;
  private int cacheLevel = FEATURE_LEVEL_2;

  private RecordSet capabilityCache;
  /**
   * This stays null until process(IcaProfileReader) runs, and chunk commands dereference it.
   */
  private SpeedBrowseChunkStore chunkStore;

  public SpeedBrowseVirtualDriver() {
    super(CHANNEL_INFO);
  }

  /**
   * Each call replaces the store, dropping any chunks held by the previous one.
   */
  public void process(IcaProfileReader session) {
    chunkStore = new SpeedBrowseChunkStore();
  }

  /**
   * Every message starts with an int id, a command byte and one more byte. A command other than
   * the five handled ones is ignored after this header.
   */
  protected void process() throws Exception {
    int id = channel.readInt();
    byte command = channel.readByte();
    byte unused = channel.readByte();

    switch (command) {
      case CMD_CREATE_CHUNK:
        handleCreateChunk(id);
        break;
      case CMD_GROW_CHUNK:
        handleGrowChunk(id);
        break;
      case CMD_FINISH_CHUNK:
        handleFinishChunk(id);
        break;
      case CMD_BIND_REQUEST:
        sendBindResponse(id);
        break;
      case CMD_BIND_COMMIT:
        applyBindCommit(id);
        break;
    }
  }

  /**
   * Unknown values are shown in hex. Command 6 gives "...: 6", and a byte of -1, widened to int,
   * gives "ffffffff".
   */
  private String commandName(int command) {
    switch (command) {
      case CMD_CREATE_CHUNK:
        return "CMD_SPEEDBROWSE_CREATE_CHUNK";
      case CMD_GROW_CHUNK:
        return "CMD_SPEEDBROWSE_GROW_CHUNK";
      case CMD_FINISH_CHUNK:
        return "CMD_SPEEDBROWSE_FINISH_CHUNK";
      case CMD_BIND_REQUEST:
        return "CMD_SPEEDBROWSE_BIND_REQUEST";
      case CMD_BIND_COMMIT:
        return "CMD_SPEEDBROWSE_BIND_COMMIT";
    }
    return "Unknown server->client command: " + Integer.toHexString(command);
  }

  /**
   * Reads the server's records into a clone of the client capability set, then sends back the
   * client set merged with them.
   */
  private void sendBindResponse(int id) throws IOException {
    RecordSet record = (RecordSet) buildCapabilities().clone();
    record.read(channel, 0, WireOrder.BIG_ENDIAN);
    sendParameters(
            buildCapabilities().merge(record)
    );
  }

  /**
   * The payload is serialized first so its byte length can be written ahead of it. The packet is
   * that length, command byte 6, a zero byte and the payload, written as one chunk.
   */
  private void sendParameters(RecordSet record) throws IOException {
    PatchableByteArrayOutputStream payload = new PatchableByteArrayOutputStream();
    record.write(payload, WireOrder.BIG_ENDIAN);
    byte[] payloadBytes = payload.toByteArray();

    PatchableByteArrayOutputStream packet = new PatchableByteArrayOutputStream();
    PacketWriter.writeLength(packet, payloadBytes.length);
    packet.write(CMD_BIND_RESPONSE);
    packet.write(0x0);
    packet.write(payloadBytes);
    byte[] packetBytes = packet.toByteArray();

    channel.writeChunk(packetBytes, 0, packetBytes.length);
    channel.finish();
  }

  private void applyBindCommit(int id) throws IOException {
    RecordSet record = (RecordSet) buildCapabilities().clone();
    record.read(channel, 0, WireOrder.BIG_ENDIAN);

    // A null record leaves its field unchanged. The version check below runs only after every
    // field is assigned, so a rejected commit still leaves its other values in place.
    PackedRecord enabledRecord = record.get(1);
    if (enabledRecord != null) {
      speedBrowseEnabled = enabledRecord.getIntField(0) != 0;
    }

    PackedRecord versionRecord = record.get(2);
    if (versionRecord != null) {
      protocolVersion = versionRecord.getIntField(0);
    }

    PackedRecord chunkSizeRecord = record.get(3);
    if (chunkSizeRecord != null) {
      chunkSize = chunkSizeRecord.getIntField(0);
    }

    PackedRecord maxChunkSizeRecord = record.get(4);
    if (maxChunkSizeRecord != null) {
      maxChunkSize = maxChunkSizeRecord.getIntField(0);
    }

    PackedRecord windowSizeRecord = record.get(5);
    if (windowSizeRecord != null) {
      windowSize = windowSizeRecord.getIntField(0);
    }

    PackedRecord cacheRecord = record.get(6);
    if (cacheRecord != null) {
      cacheEnabled = cacheRecord.getIntField(0) != 0;
      cacheLevel = cacheRecord.getIntField(1);
    }


    if (!speedBrowseEnabled) {
    }

    // Only version 1 or lower passes. A commit with version 2 throws ProtocolException.
    if (protocolVersion > 1) {
      throw new ProtocolException("Invalid SpeedBrowse version number");
    }
  }

  private void handleCreateChunk(int id) throws IOException {
    // Reads the chunk id, the total expected size and the length of the data sent now. For
    // example, expected 100 with 120 bytes now is rejected, while 0 bytes now starts an empty
    // chunk with a null initial array.
    int chunkId = channel.readInt();
    int expectedSize = channel.readInt();
    int dataLength = channel.readInt();

    if (expectedSize < 0 || dataLength < 0 || dataLength > expectedSize) {
      throw new ProtocolException("Invalid SpeedBrowse chunk size");
    }

    byte[] initialData = null;
    if (dataLength > 0) {
      initialData = new byte[dataLength];
      channel.readBytes(initialData, 0, dataLength);
    }

    // The store throws IllegalStateException when five chunks are pending, unless this id is
    // already pending and is being replaced.
    chunkStore.createChunk(chunkId, expectedSize, initialData);
  }

  /**
   * The chunk rejects data beyond its expected size. If 60 of 100 bytes are held, 50 more fails,
   * since only 40 remain.
   */
  private void handleGrowChunk(int id) throws IOException {
    int chunkId = channel.readInt();
    int length = channel.readInt();

    if (length < 0) {
      throw new ProtocolException("Invalid SpeedBrowse chunk length");
    }

    byte[] data = new byte[length];
    channel.readBytes(data, 0, length);
    chunkStore.appendChunk(chunkId, data);
  }

  /**
   * Assembly requires the received size to equal the expected size. On success the chunk is stored
   * as finished and a thread waiting in awaitChunk is woken.
   */
  private void handleFinishChunk(int id) throws IOException {
    int chunkId = channel.readInt();
    chunkStore.finishChunk(chunkId);
  }

  /**
   * Built from the settings fields on the first call and then reused, so later bind commits don't
   * change what is returned. Each record gets its key, a byte width (1 for the boolean, 4 for
   * ints) and a field type.
   */
  private RecordSet buildCapabilities() {
    if (capabilityCache != null) {
      return capabilityCache;
    }

    RecordSet record = new RecordSet();
    record.put(
            new PackedRecord(
                    STATUS_CODE_1,
                    1,
                    FieldType.TYPE_BOOL,
                    speedBrowseEnabled
            )
    );
    record.put(
            new PackedRecord(
                    STATUS_CODE_2,
                    4,
                    FieldType.TYPE_MIN,
                    protocolVersion
            )
    );
    record.put(
            new PackedRecord(
                    STATUS_CODE_3,
                    4,
                    FieldType.TYPE_MIN,
                    chunkSize
            )
    );
    record.put(
            new PackedRecord(
                    STATUS_CODE_4,
                    4,
                    FieldType.TYPE_MIN,
                    maxChunkSize
            )
    );
    record.put(
            new PackedRecord(
                    STATUS_CODE_5,
                    4,
                    FieldType.TYPE_AND,
                    windowSize
            )
    );
    record.put(
            new PackedRecord(
                    STATUS_CODE_6,
                    new int[]{1, 4},
                    new FieldType[]{FieldType.TYPE_BOOL, FieldType.TYPE_MIN},
                    new Object[]{new Boolean(cacheEnabled), new Integer(cacheLevel)}
            )
    );

    capabilityCache = record;
    return capabilityCache;
  }

  public String[] getDependencies() {
    String[] temp = new String[1];
    temp[0] = "com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver";
    return temp;
  }

  /**
   * If process(IcaProfileReader) hasn't run yet, the store handed over is null.
   */
  public void onPeer(VirtualDriver driver) {
    if (driver instanceof ThinwireVirtualDriver) {
      ((ThinwireVirtualDriver) driver).handleEvent(chunkStore);
    }
  }

}
