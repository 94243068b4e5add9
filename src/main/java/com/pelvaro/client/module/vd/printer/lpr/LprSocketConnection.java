package com.pelvaro.client.module.vd.printer.lpr;

import com.pelvaro.client.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;

  public final class LprSocketConnection implements LprConnection {

  private static final int STAGE_JOB_START = 1;
  private static final int STAGE_CONTROL_SENT = 2;
  private static final int STAGE_CONTROL_DATA = 3;
  private static final int STAGE_DATA_FILE = 4;
  private static final int STAGE_DATA_END = 5;
  private static final int STAGE_JOB_END = 6;
  private static final char LINE_FEED = '\n';

  private static int nextJobSequence = (int) (Math.random() * 899.0D + 100.0D);

  private String printServerHost;
  private String queueName;
  private Socket socket;
  private OutputStream output;
  private InputStream input;
  private int socketTimeout;
  private String indentSpec;
  private String unlinkFile;
  private String symlinkSource;
  private String symlinkTarget;
  private String classNameHeader;
  private String localHostName;
  private String jobNumberText;
  private String userName;
  private String titleName;
  private String dataFileId;
  private String formatOptions = "";

  public LprSocketConnection(String printServer, String queue) throws IOException {
    this(printServer, queue, "HPlUN");
  }

  public LprSocketConnection(String printServer, String queue, String formatOptions)
          throws IOException
  {
    printServerHost = printServer;
    queueName = queue;
    socket = null;
    socketTimeout = LprConnection.DEFAULT_TIMEOUT_MS;

    InetAddress localHost = InetAddress.getLocalHost();
    localHostName = resolveHostName(localHost);

    Object pending = null;
    SocketException firstException = null;
    for (int port = LprConnection.MIN_LOCAL_PORT; port <= LprConnection.MAX_LOCAL_PORT; port++) {
      try {
        socket = new Socket(printServer, LPR_PORT, localHost, port);
        break;
      }
      catch (ConnectException e) {
        try {
          Thread.sleep(5000L);
        }
        catch (InterruptedException e1) {}
        if (firstException == null) {
          firstException = e;
        }
      }
      catch (BindException e) { // address in use
      }
      catch (SocketException e) {
        if (firstException == null) {
          firstException = e;
        }
      }
      catch (SecurityException e) { // no permission to connect
      }
    }

    if (socket == null) {
      try {
        socket = new Socket(printServer, LPR_PORT);
      }
      catch (BindException e) {
        throw e;
      }
      catch (SocketException e) {
        throw firstException != null ? firstException : e;
      }
      catch (SecurityException e) {
        throw e;
      }
    }

    try {
      socket.setSoTimeout(socketTimeout);
      socket.setTcpNoDelay(true);
      socket.setSoLinger(false, 0);
    }
    catch (SocketException se) {} catch (SecurityException se) {}

    input = socket.getInputStream();
    output = socket.getOutputStream();

    jobNumberText = String.valueOf(nextJobSequence++);
    if (nextJobSequence >= 1000) {
      nextJobSequence = 100;
    }

    userName = LprConnection.ANONYMOUS_USER;
    dataFileId = new StringBuffer()
            .append("dfA")
            .append(jobNumberText)
            .append(localHostName)
            .toString();
    this.formatOptions = formatOptions;
  }

  private String resolveHostName(InetAddress address) {
    String hostName = StringUtils.toSafeHostName(address, 31);
    if (hostName == null) {
      hostName = LprConnection.ANONYMOUS_USER;
    }
    return hostName;
  }

  private void sendLine(String line) throws IOException {
    sendBytes(line.getBytes());
  }

  private void sendBytes(byte[] bytes) throws IOException {
    output.write(bytes);
    output.flush();
  }

  private void awaitStageAck(int stage) throws IOException {
    if (input.read() != 0) {
      throw new ProtocolException(
              new StringBuffer()
                      .append("Print server ")
                      .append(queueName)
                      .append("@")
                      .append(printServerHost)
                      .append(" refused LPR job at stage ")
                      .append(stage)
                      .toString()
      );
    }
  }

  public void startJob() throws IOException {
    sendLine(
            new StringBuffer()
                    .append('\u0002')
                    .append(queueName)
                    .append('\n')
                    .toString()
    );
    awaitStageAck(STAGE_JOB_START);
    sendControlFile();
  }

  private String formatControlLine(char code) {
    switch (code) {
      case 'H':
        return new StringBuffer().append(code).append(localHostName).append('\n').toString();
      case 'P':
      case 'L':
      case 'M':
        return new StringBuffer().append(code).append(userName).append('\n').toString();
      case 'J':
        return new StringBuffer().append(code).append(jobNumberText).append('\n').toString();
      case 'C':
        return new StringBuffer().append(code).append(classNameHeader).append('\n').toString();
      case 'I':
        return new StringBuffer().append(code).append(indentSpec).append('\n').toString();
      case 'T':
        return new StringBuffer().append(code).append(titleName).append('\n').toString();
      case 'W':
        return new StringBuffer().append(code).append(unlinkFile).append('\n').toString();
      case 'S':
        return new StringBuffer()
                .append(code)
                .append(symlinkSource)
                .append(" ")
                .append(symlinkTarget)
                .append('\n')
                .toString();
      case 'c':
      case 'd':
      case 'f':
      case 'g':
      case 'l':
      case 'n':
      case 'o':
      case 'p':
      case 'r':
      case 't':
      case 'v':
      case 'N':
      case 'U':
        return new StringBuffer().append(code).append(dataFileId).append('\n').toString();
    }
    return "";
  }

  private void sendControlFile() throws IOException {
    String controlName = new StringBuffer()
            .append("cfA")
            .append(jobNumberText)
            .append(localHostName)
            .toString();
    int externalOffset = 0;

    StringBuffer buffer = new StringBuffer();
    int length = formatOptions.length();
    for (int i = 0; i < length; i++) {
      char code = formatOptions.charAt(i);
      String line = formatControlLine(code);
      buffer.append(line);
    }

    int size = buffer.length() - externalOffset;

    sendLine(
            new StringBuffer()
                    .append('\u0002')
                    .append(size)
                    .append(" ")
                    .append(controlName)
                    .append('\n')
                    .toString()
    );
    awaitStageAck(STAGE_CONTROL_SENT);

    sendLine(
            new StringBuffer()
                    .append(buffer)
                    .append('\0')
                    .toString()
    );
    awaitStageAck(STAGE_CONTROL_DATA);
  }

  public void sendData(byte data[], int length) throws IOException {
    sendLine(
            new StringBuffer()
                    .append('\u0003')
                    .append(String.valueOf(length))
                    .append(" ")
                    .append(dataFileId)
                    .append('\n')
                    .toString()
    );
    awaitStageAck(STAGE_DATA_FILE);

    output.write(data, 0, length);
    output.write(0);
    output.flush();
    awaitStageAck(STAGE_DATA_END);
  }

  public void endJob() throws IOException {
    input.close();
    output.close();
    socket.close();
    socket = null;
    input = null;
    output = null;
  }

  public int getErrorCode() {
    return 0;
  }

  public String formatOption(String tag, String data) {
    return null;
  }

  public String formatJobField(String tag, String data) {
    return null;
  }

  public int compareKeys(String key1, String key2) {
    return 0;
  }

  public int getTimeoutSeconds() {
    return 0;
  }
}
