package com.pelvaro.client.module.vd.ProgramNeighborhood;

import com.pelvaro.client.icaprofile.IcaProfileReader;

import com.pelvaro.client.util.PacketWriter;
import com.pelvaro.client.util.UnicodeStrings;
import com.pelvaro.client.StringUtils;

import com.pelvaro.pn;
import com.pelvaro.client.Credentials;
import com.pelvaro.client.HexXorCodec;
import com.pelvaro.client.util.PatchableByteArrayOutputStream;
import com.pelvaro.client.LocaleManager;
import com.pelvaro.client.ThreadTracker;
import com.pelvaro.client.Ui.CloseConfirmListener;
import com.pelvaro.JICA;
import com.pelvaro.client.Ui.application.ApplicationDialog;
import com.pelvaro.client.Ui.application.DialogListener;
import com.pelvaro.client.Ui.application.ConfigStore;
import com.pelvaro.client.Ui.application.LoginBox;
import com.pelvaro.client.capability.CapabilitySet;
import com.pelvaro.client.capability.ClientVersionCapability;
import com.pelvaro.client.capability.ModeCapability;
import com.pelvaro.client.capability.SessionCapability;
import com.pelvaro.client.capability.StringCapability;
import com.pelvaro.client.capability.TimeoutCapability;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverInfo;
import com.pelvaro.client.session.Session;
import com.pelvaro.client.connections.Describable;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PNVirtualDriver extends VirtualDriver implements CloseConfirmListener, DialogListener, Describable {
   // the farm channel, opened framed: each packet the server sends arrives behind its 2-byte length
   private static final VirtualDriverInfo CHANNEL_INFO = new VirtualDriverInfo("ProgramNeighborhood", 1, 1, "CTXPN  ", 65536, 1, 0, true);
   private Session winStation;
   private int encodingType;
   private IcaProfileReader profile;
   private ApplicationDialog closeDialog;
   private ApplicationDialog wrongCredentialsDialog;
   private ApplicationDialog expiredDialog;
   private ScreenModeSetter listener;
   private CapabilitySet capabilityList;
   private CapabilitySet requestCapabilities;
   private ApplicationList applicationList;
   private String farmName;
   private Object listenerLock;
   private int loginState = 1;
   private int attemptCount;
   private LoginBox loginBox;
   private int logonType = 2;
   private boolean firstRequest = true;
   private boolean logoffSent = false;
   private byte[] username;
   private byte[] domain;
   private byte[] password;
   private boolean savePassword = false;
   private String address;
   private boolean noSavePassword = true;
   private boolean noSavePasswordPolicy = false;
   private static final String LOG_PREFIX = new String("PNVirtualDriver    >");
   private static final int CHANNEL_OPEN_FLAGS = 65536;
   private static final int OPCODE_0 = 0;
   private static final int OPCODE_1 = 1;
   private static final int OPCODE_2 = 2;
   private static final int OPCODE_3 = 3;
   private static final int OPCODE_4 = 4;
   private static final int OPCODE_5 = 5;
   private static final int OPCODE_6 = 6;
   private static final int OPCODE_7 = 7;
   private static final int OPCODE_8 = 8;
   private static final int OPCODE_9 = 9;
   private static final int OPCODE_10 = 10;
   private static final int OPCODE_11 = 11;
   private static final int OPCODE_12 = 12;
   private static final int OPCODE_13 = 13;
   private static final int OPCODE_14 = 14;
   private static final int OPCODE_15 = 15;
   private static final int OPCODE_16 = 16;
   private static final int ONE = 1;
   public static final int PN_LOGONTYPE_PARTIAL = 1;
   public static final int PN_LOGONTYPE_COMPLETE = 2;
   private static final int LOGIN_STATE_EXPIRED = 20;
   private static final int CODE_ONE_A = 1;
   private static final int CODE_TWO_A = 2;
   private static final int CODE_ZERO = 0;
   private static final int CODE_ONE_B = 1;
   private static final int CODE_TWO_B = 2;
   private static final int CODE_THREE = 3;
   private static final int CODE_FOUR = 4;
   public static final int PN_UPDATE_ALLAPPS = 1;
   public static final int PN_UPDATE_APPSIN_LISTALSO = 2;
   public static final int PN_UPDATE_APPSIN_LISTONLY = 3;
   private static final byte PASSWORD_KEY = 67;
   private static final byte DEFAULT_KEY = 0;
   private int updateStatus = 0;
   public static final int UPDATE_STATUS_AUTO = 0;
   public static final int UPDATE_STATUS_ALLAPPS = 1;
   public static final int UPDATE_STATUS_APPSIN_LIST = 2;
   public static final int UPDATE_STATUS_INPROGRESS = 3;
   private static final int SEQ_ZERO = 0;
   private static final int SEQ_ONE = 1;
   private static final String CLASS_FILE_NAME = "PNVirtualDriver.class";
   private static final String HOST_MODULE_NAME = new String(new StringBuffer("ICA    ").append('\u0000').toString());
   private static final Date MODULE_DATE = new Date();
   private static final int ZERO_VALUE = 0;
   private static final String USER_SECTION = "user";
   private static final String CHANNEL_NAME = "CTXPN  ";
   private static final int INIT_RESPONSE_VALUE = 2048;
   private static final int DEFAULT_ZERO = 0;
   boolean sessionTerminated = false;

   public PNVirtualDriver() {
      super(CHANNEL_INFO);
      this.applicationList = new ApplicationList();
      this.listenerLock = new Object();
   }

   public void setPNVDListener(ScreenModeSetter listener) {
      synchronized(this.listenerLock) {
         this.listener = listener;
      }
   }

   public ScreenModeSetter getPNVDListener() {
      return this.listener;
   }

   public void setHost(Session session) {
      this.winStation = session;
      super.setHost(session);
   }

   public int getBandwidthQuota() {
      return 0;
   }

   public int getWindowSize() {
      return 0;
   }

   public int getMaxWindowSize() {
      return 0;
   }

   public void onSettings(PatchableByteArrayOutputStream out) {
      PacketWriter.writeShort(out, 2048);
   }

   public void process(IcaProfileReader profile) {
      this.profile = profile;
      this.requestCapabilities = new CapabilitySet();
      this.capabilityList = new CapabilitySet();
      this.initCapabilities();
      String uname = profile.getString("Username", (String)null);
      String udom = profile.getString("Domain", (String)null);
      String upass = profile.getString("Password", (String)null);
      this.username = StringUtils.toUnicodeBytes(uname == null ? uname : new StringBuffer(String.valueOf(uname)).append("\u0000").toString());
      this.domain = StringUtils.toUnicodeBytes(udom == null ? udom : new StringBuffer(String.valueOf(udom)).append("\u0000").toString());
      this.password = StringUtils.toUnicodeBytes(upass == null ? upass : new StringBuffer(String.valueOf(upass)).append("\u0000").toString());
      this.savePassword = profile.getBoolean("SavePNPassword", false);
      this.address = profile.getString("address", LocaleManager.pnStrings.getString("LOGINBOX_TITLE"));
      if (this.address != null && this.address.endsWith("*")) {
         this.address = this.address.substring(0, this.address.length() - 1);
      }

      this.noSavePassword = profile.getBoolean("NoSavePWordOption", false);
      this.noSavePasswordPolicy = profile.getBooleanInSection("user", "WFClient", "NoSavePWordOption", false);
      if (this.noSavePasswordPolicy) {
         this.noSavePassword = true;
      }

      // credentials are held XOR-chained in memory; empty values are dropped
      if (this.username != null && this.username.length > 2) {
         this.username = HexXorCodec.encryptChain(this.username, this.username.length, 0, (byte)0);
      } else {
         this.username = null;
      }

      if (this.domain != null && this.domain.length > 2) {
         this.domain = HexXorCodec.encryptChain(this.domain, this.domain.length, 0, (byte)0);
      } else {
         this.domain = null;
      }

      if (this.password != null && this.password.length > 2) {
         this.password = HexXorCodec.encryptChain(this.password, this.password.length, 0, (byte)67);
      } else {
         this.password = null;
      }

      this.notifyListener(1);
   }

   private void initCapabilities() {
      this.capabilityList.add(new ClientVersionCapability());
      this.capabilityList.add(new StringCapability());
      this.capabilityList.add(new ModeCapability(0, 0, 0, 1, 3));
      this.capabilityList.add(new SessionCapability(0));
      this.capabilityList.add(new TimeoutCapability(7));
   }

   protected void onStop() {
      if (this.channel != null && !this.logoffSent) {
         try {
            this.sendLogoffRequest(1);
            this.logoffSent = true;
         } catch (Exception e) {
         }
      }

      this.notifyListener(4);
      if (this.loginBox != null) {
         LoginBox box = this.loginBox;
         ThreadTracker.unregister(this.loginBox, 0);
         this.loginBox.dispose();
         this.loginBox = null;
         synchronized(box) {
            box.notifyAll();
         }
      }

      synchronized(this.listenerLock) {
         this.listener = null;
      }
   }

   public int getModuleClass() {
      return 3;
   }

   public int getVersionL() {
      return 0;
   }

   public int getVersionH() {
      return 1;
   }

   public String getModuleName() {
      return "PNVirtualDriver.class";
   }

   public String getHostModuleName() {
      return HOST_MODULE_NAME;
   }

   public Date getModuleDate() {
      return MODULE_DATE;
   }

   public int getModuleSize() {
      return 0;
   }

   public int getEncodingType() {
      return this.encodingType;
   }

   public void setEncodingType(int type) {
      this.encodingType = type;
   }

   public CapabilitySet getCapabilitySet() {
      return null;
   }

   public void setCapabilitySet(CapabilitySet list) {
   }

   public String getFarmName() {
      return this.farmName;
   }

   public void setLogonType(int logonType) {
      this.logonType = logonType;
   }

   private void notifyListener(int state) {
      synchronized(this.listenerLock) {
         if (this.listener != null) {
            this.listener.onStateChanged(state);
         }

         if (state == 10) {
            this.listener = null;
         }

      }
   }

   public Credentials getCredentials() {
      return new Credentials(this.username, this.domain, this.password);
   }

   public Boolean getSavePassword() {
      return new Boolean(this.savePassword);
   }

   protected void process() throws IOException {
      {
         int pktLen = this.channel.readInt();
         int datLen = this.channel.readInt();
         switch(this.channel.readUnsignedByte()) {
         case 0:
            this.handleDataReply(datLen);
            break;
         case 1:
         case 4:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         default:
            if (datLen - 3 != 0) {
               byte[] dy = new byte[datLen - 3];
               this.channel.readBytes(dy, 0, dy.length);
            }
            break;
         case 2:
            this.handleCapabilityData(datLen);
            break;
         case 3:
            this.handleLoginRequest(datLen);
            break;
         case 5:
            this.handleStateChange(datLen);
            break;
         case 11:
            this.sendUpdateRequest((Hashtable)null);
            break;
         case 12:
            this.handleApplicationList(datLen);
            break;
         case 13:
            this.skipPacket(datLen);
            break;
         case 14:
            this.handleLaunchArguments(datLen);
            break;
         case 16:
            this.handleFarmName(datLen);
         }

         if (pktLen > datLen + 2) {
            byte[] ex = new byte[pktLen - datLen - 2];
            this.channel.readBytes(ex, 0, ex.length);
         }
      }
   }

   private void handleDataReply(int length) throws IOException {
      this.channel.readUnsignedByte();
      int capCount = this.channel.readInt() - 8;
      int version = this.channel.readUnsignedByte();
      this.channel.readByte();
      byte[] payload;
      if (length - 8 != 0) {
         payload = new byte[length - 8];
         this.channel.readBytes(payload, 0, payload.length);
         this.requestCapabilities.parse(payload, version, capCount);
      }

      this.sendCapabilities();
   }

   private void sendCapabilities() throws IOException {
      PatchableByteArrayOutputStream out = this.newPacket(1);
      this.capabilityList = this.requestCapabilities.copy(this.capabilityList);
      out.addOffset16Fixup(this.capabilityList.getPayload());
      out.write((byte)this.capabilityList.getStatus());
      out.write(0);
      byte[] packet = out.toByteArray();
      this.channel.writeChunk(packet, 0, packet.length);
      this.channel.finish();
   }

   private void handleCapabilityData(int length) throws IOException {
      int dataOffset = 0;
      byte[] payload = new byte[length - 3];
      this.channel.readBytes(payload, 0, payload.length);
      int ticketedQuantity = PacketWriter.readUnsignedShort(payload, ++dataOffset);
      dataOffset += 2;
      int capabilityFlag = payload[dataOffset];
      dataOffset += 2;
      this.capabilityList.parse(payload, capabilityFlag, ticketedQuantity - 3);
   }

   private void handleStateChange(int length) throws IOException {
      this.channel.readUnsignedByte();
      switch(this.channel.readVarInt()) {
      case 0:
         this.attemptCount = 0;
         if (this.firstRequest) {
            this.firstRequest = false;
         }

         this.notifyListener(0);
         return;
      case 1:
      default:
         ++this.loginState;
         this.password = null;
         if (this.loginState > 20) {
            this.notifyListener(3);

            try {
               this.sendLogoffRequest(1);
               this.logoffSent = true;
            } catch (IOException e) {
            }

            return;
         }

         this.retryLogin();
         return;
      case 2:
         this.loginState = 20;
         this.password = null;
         PNVirtualDriver d1 = this;
         String owner = LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD");
         this.expiredDialog = new ApplicationDialog(d1, StringUtils.getSharedFrame(), true, owner, LocaleManager.pnStrings.getString("PN_LOGINBOX_ACCOUNT_EXPIRED"), 3, 1, 1);
         this.expiredDialog.setVisible(true);
         return;
      case 3:
         this.notifyListener(10);
      }

   }

   private void handleLoginRequest(int length) throws IOException {
      this.channel.readUnsignedByte();
      int opt = this.channel.readInt();
      int cap = this.channel.readInt() - 10;
      this.channel.readInt();
      byte[] payload = new byte[length - 10];
      this.channel.readBytes(payload, 0, payload.length);
      if (this.username == null || this.domain == null || this.password == null) {
         this.loginState = 1;
         this.showLoginBox();
         if (this.logoffSent) {
            return;
         }
      } else {
         this.loginState = 0;
      }

      byte key = 0;
      if (cap > 0) {
         key = payload[cap];
      }

      this.sendUserCredentials(opt, key, this.logonType);
   }

   public void showLoginBox() {
      if (this.farmName != null) {
         this.loginBox = new LoginBox(this.farmName, this.noSavePassword);
      } else {
         this.loginBox = new LoginBox(this.address, this.noSavePassword);
      }

      this.loginBox.addWindowListener(new LoginWindowListener());
      this.loginBox.setUsernameBytes(this.username);
      this.loginBox.setDomainBytes(this.domain);
      this.loginBox.setPasswordBytes(this.password);
      this.loginBox.setSavePassword(this.savePassword);
      this.loginBox.setCloseListener(this);
      this.loginBox.setVisible(true);

      // blocks until the login box notifies that input is complete, or it is closed elsewhere
      LoginBox box = this.loginBox;
      try {
         synchronized(box) {
            if (this.loginBox == box) {
               box.wait();
            }
         }
      } catch (InterruptedException e) {
      }

      if (this.loginBox != box) {
         return;
      }

      this.username = this.loginBox.getUsernameBytes();
      this.domain = this.loginBox.getDomainBytes();
      this.password = this.loginBox.getPasswordBytes();
      this.savePassword = this.loginBox.isSavePassword();
      this.loginBox.setVisible(false);
      this.loginBox.dispose();
      this.loginBox = null;
      this.notifyListener(9);
   }

   private void handleFarmName(int length) throws IOException {
      this.channel.readUnsignedByte();
      this.channel.readVarInt();
      int payloadLength = this.channel.readInt();
      byte[] payload = new byte[length - 10];
      this.channel.readBytes(payload, 0, payload.length);
      this.farmName = (((StringCapability)this.capabilityList.find(2)).getLength() == 1 ? UnicodeStrings.readAscii(payload, payloadLength - 10) : UnicodeStrings.readUnicode(payload, payloadLength - 10));
      this.sendUpdateEnable(3);
      this.notifyListener(2);
   }

   public void sendUserCredentials(int useSavedPW, int loginAttempts, int logonType) throws IOException {
      byte[] solution = null;
      byte[] domainSolution = null;
      byte[] passwordSolution = null;
      if (this.username != null) {
         solution = HexXorCodec.decryptChain(this.username, this.username.length, 0, (byte)0);
      }

      if (this.domain != null) {
         domainSolution = HexXorCodec.decryptChain(this.domain, this.domain.length, 0, (byte)0);
      }

      if (this.password != null) {
         passwordSolution = HexXorCodec.decryptChain(this.password, this.password.length, 0, (byte)67);
      }

      if (useSavedPW == 1) {
         if (solution != null) {
            solution = HexXorCodec.encryptChain(solution, solution.length, 0, (byte)(loginAttempts & 255));
         }

         if (domainSolution != null) {
            domainSolution = HexXorCodec.encryptChain(domainSolution, domainSolution.length, 0, (byte)(loginAttempts & 255));
         }

         if (passwordSolution != null) {
            passwordSolution = HexXorCodec.encryptChain(passwordSolution, passwordSolution.length, 0, (byte)(loginAttempts & 255));
         }
      }

      PatchableByteArrayOutputStream out = this.newPacket(4);
      PacketWriter.writeShort(out, useSavedPW);
      out.addOffset16Fixup(solution);
      PacketWriter.writeShort(out, solution != null ? solution.length : 0);
      out.addOffset16Fixup(domainSolution);
      PacketWriter.writeShort(out, domainSolution != null ? domainSolution.length : 0);
      out.addOffset16Fixup(passwordSolution);
      PacketWriter.writeShort(out, passwordSolution != null ? passwordSolution.length : 0);
      PacketWriter.writeShort(out, logonType);
      byte[] packet = out.toByteArray();
      this.channel.writeChunk(packet, 0, packet.length);
      this.channel.finish();
   }

   public void sendLogoffRequest(int reason) throws IOException {
      PatchableByteArrayOutputStream out = this.newPacket(6);
      PacketWriter.writeInt(out, reason);
      byte[] packet = out.toByteArray();
      this.channel.writeChunk(packet, 0, packet.length);
      this.channel.finish();
   }

   public void sendUpdateEnable(int status) throws IOException {
      PatchableByteArrayOutputStream out = this.newPacket(7);
      PacketWriter.writeInt(out, status);
      byte[] packet = out.toByteArray();
      this.channel.writeChunk(packet, 0, packet.length);
      this.channel.finish();
   }

   public void sendUpdateDisable() throws IOException {
      PatchableByteArrayOutputStream out = this.newPacket(8);
      byte[] packet = out.toByteArray();
      this.channel.writeChunk(packet, 0, packet.length);
      this.channel.finish();
   }

   public void sendUpdateCancel() throws IOException {
      PatchableByteArrayOutputStream out = this.newPacket(10);
      byte[] packet = out.toByteArray();
      this.channel.writeChunk(packet, 0, packet.length);
      this.channel.finish();
   }

   public void sendUpdateRequest(Hashtable list) throws IOException {
      if (list != null && !list.isEmpty()) {
         this.sendUpdateRequest(3, 3, list);
      } else {
         this.sendUpdateRequest(1, 3, list);
      }

   }

   public void sendUpdateRequest(int method, int status, Hashtable list) throws IOException {
      if (list == null) {
         this.updateStatus = 1;
      } else {
         this.updateStatus = 2;
      }

      PatchableByteArrayOutputStream out = this.newPacket(9);
      PacketWriter.writeInt(out, method);
      PacketWriter.writeInt(out, status);
      int index;
      if (list != null && !list.isEmpty()) {
         String response = "";

         Enumeration keys = list.keys();
         while(keys.hasMoreElements()) {
            String s = (String)keys.nextElement();
            response = new StringBuffer(String.valueOf(response)).append(s.substring(s.lastIndexOf('\\') + 1, s.length())).append("\u0000").toString();
         }

         // null-separated names as 16-bit little-endian characters, closed by one more null character
         byte[] buf = new byte[response.length() * 2 + 2];

         for(index = 0; index < response.length(); ++index) {
            buf[index * 2] = (byte)(response.charAt(index) & 255);
            buf[index * 2 + 1] = (byte)(response.charAt(index) >>> 8);
         }

         buf[index * 2] = 0;
         buf[index * 2 + 1] = 0;
         out.addOffset16Fixup(buf, 0, buf.length);
      } else {
         PacketWriter.writeShort(out, 0);
      }

      PacketWriter.writeShort(out, 0);
      byte[] packet = out.toByteArray();
      this.channel.writeChunk(packet, 0, packet.length);
      this.channel.finish();
   }

   private void handleApplicationList(int length) throws IOException {
      this.channel.readUnsignedByte();
      int xmlLength = this.channel.readInt();
      int payloadLength = this.channel.readInt() - 12;
      int flags = this.channel.readVarInt();
      byte[] payload = new byte[length - 12];
      this.channel.readBytes(payload, 0, payload.length);

      try {
         int previousStatus = this.updateStatus;
         if (this.updateStatus != 3) {
            this.updateStatus = 3;
            this.applicationList = new ApplicationList();
         }

         if (this.applicationList.isEmpty()) {
            StringCapability encoding = (StringCapability)this.capabilityList.find(2);
            SessionCapability sessionCapability = (SessionCapability)this.capabilityList.find(3);
            this.applicationList.setLimits(encoding.getLength(), sessionCapability.getValue());
         }

         this.applicationList.loadEntries(payload, payloadLength, xmlLength, (flags & 16) != 0, this);
         // bit 0 set: more parts of the list follow
         if ((flags & 1) != 1) {
            this.updateStatus = 0;
            if (previousStatus == 0) {
               this.notifyListener(5);
            } else {
               this.notifyListener(6);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         this.notifyListener(7);
      }

   }

   private void skipPacket(int length) throws IOException {
      this.channel.readUnsignedByte();
      this.channel.readVarInt();
   }

   private void handleLaunchArguments(int length) throws IOException {
      this.channel.readUnsignedByte();
      int payloadLength = this.channel.readInt() - 6;
      byte[] payload = new byte[length - 6];
      this.channel.readBytes(payload, 0, payload.length);
      ServerEntry serverEntry = new ServerEntry(payload, payloadLength);
      byte[] adj = HexXorCodec.decryptChain(this.username, this.username.length, 0, (byte)0);
      byte[] dom = HexXorCodec.decryptChain(this.domain, this.domain.length, 0, (byte)0);
      byte[] pwd = HexXorCodec.decryptChain(this.password, this.password.length, 0, (byte)67);
      Object profile = null;
      int offset;
      String[] args;
      if (this.profile instanceof ConfigStore) {
         String[] pos = ((ConfigStore)this.profile).getArguments();
         args = new String[serverEntry.getTotalSize() + 3 + (pos == null ? 0 : pos.length)];
         if (pos != null && pos.length != 0) {
            for(int index = 0; index < pos.length; ++index) {
               args[index] = pos[index];
            }

            offset = pos.length;
         } else {
            offset = 0;
         }
      } else {
         args = new String[serverEntry.getTotalSize() + 3];
         offset = 0;
      }

      offset = serverEntry.appendArgs(args, offset);
      args[offset++] = new StringBuffer("-username:").append((ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(adj, 0) : UnicodeStrings.readUnicode(adj, 0))).toString();
      args[offset++] = new StringBuffer("-domain:").append((ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(dom, 0) : UnicodeStrings.readUnicode(dom, 0))).toString();
      args[offset++] = new StringBuffer("-password:").append((ApplicationList.getStringLength() == 1 ? UnicodeStrings.readAscii(pwd, 0) : UnicodeStrings.readUnicode(pwd, 0))).toString();
      if (this.session != null) {
         JICA.main(args);
      }

   }

   private void sendSubscribeRequest(int applicationID) throws IOException {
      PatchableByteArrayOutputStream out = this.newPacket(15);
      PacketWriter.writeInt(out, applicationID);
      byte[] packet = out.toByteArray();
      this.channel.writeChunk(packet, 0, packet.length);
      this.channel.finish();
   }

   private PatchableByteArrayOutputStream newPacket(int typeNumber) {
      PatchableByteArrayOutputStream out = new PatchableByteArrayOutputStream();
      out.writeOffsetMarker();
      out.write(typeNumber);
      out.write(1);
      return out;
   }

   public void closeConfirm() {
      if (this.loginBox != null && !this.sessionTerminated) {
         this.closeDialog = this.createDialog(LocaleManager.pnStrings.getString("PN_LOGINBOX_CLOSE_CONFIRM"));
         this.closeDialog.setVisible(true);
      }

   }

   public final ApplicationList getApplicationList() {
      return this.applicationList;
   }

   private void retryLogin() {
      if (this.wrongCredentialsDialog == null) {
         String owner = LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD");
         this.wrongCredentialsDialog = new ApplicationDialog(this, StringUtils.getSharedFrame(), true, owner, LocaleManager.pnStrings.getString("PN_LOGINBOX_WRONG_CREDENTIALS"), 3, 1, 1);
      }

      this.wrongCredentialsDialog.setVisible(true);
      this.showLoginBox();
      if (this.logoffSent) {
         return;
      }

      try {
         SessionCapability sessionCapability = (SessionCapability)this.capabilityList.find(3);
         this.sendUserCredentials(sessionCapability.getValue(), this.attemptCount, this.logonType);
      } catch (IOException e) {
      }

   }

   private final ApplicationDialog createDialog(String message) {
      String owner = LocaleManager.pnStrings.getString("PN_PROGRAM_NEIGHBORHOOD");
      return new ApplicationDialog(this, StringUtils.getSharedFrame(), true, owner, message, 3, 6, 2);
   }

   public void dialogUpdate(Object source, int buttonMask) {
      if (source == this.closeDialog) {
         this.closeDialog.setVisible(false);
         this.closeDialog.dispose();
         this.closeDialog = null;
         if ((buttonMask & 2) != 0) {
            this.notifyListener(11);

            try {
               this.sendLogoffRequest(1);
               this.logoffSent = true;
            } catch (IOException e) {
            }

            if (this.loginBox != null) {
               LoginBox box = this.loginBox;
               ThreadTracker.unregister(this.loginBox, 0);
               this.loginBox.dispose();
               this.loginBox = null;
               synchronized(box) {
                  box.notifyAll();
               }
            }

            if (this.session != null) {
               Component callback = this.session.displayComponent;
               if (callback instanceof pn) {
                  ((pn)callback).setStatusText(LocaleManager.pnStrings.getString("PN_TERMINATED"));
               }
            }

            this.sessionTerminated = true;
         } else if ((buttonMask & 4) != 0) {
            this.loginBox.setVisible(true);
         }
      } else if (source == this.wrongCredentialsDialog && (buttonMask & 1) != 0) {
         this.wrongCredentialsDialog.setVisible(false);
         this.wrongCredentialsDialog.dispose();
         this.wrongCredentialsDialog = null;
      } else if (source == this.expiredDialog && (buttonMask & 1) != 0) {
         this.expiredDialog.setVisible(false);
         this.expiredDialog.dispose();
         this.expiredDialog = null;

         try {
            this.sendLogoffRequest(1);
            this.logoffSent = true;
         } catch (IOException e) {
         }
      }

   }

   private final class LoginWindowListener extends WindowAdapter {
      private final PNVirtualDriver owner;

      public void windowOpened(WindowEvent e) {
         Component callback = this.owner.session.displayComponent;
         if (callback instanceof pn) {
            ((pn)callback).setStatusText(LocaleManager.pnStrings.getString("PN_LOGIN"));
         }

      }

      LoginWindowListener() {
         this.owner = PNVirtualDriver.this;
      }
   }
}
