package com.pelvaro.client.module.vd.printer.lpr;

import com.pelvaro.client.PrivilegeState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;

import netscape.security.PrivilegeManager;

public class SocketLprConnection
  implements LprConnection
{
  public SocketLprConnection(String host, String queue)
    throws IOException, SecurityException
  {
    this(host, queue, "HPlUN");
  }

  public SocketLprConnection(String host, String queue, String controlFields)
    throws IOException, SecurityException
  {
    this.host = host;
    this.queue = queue;
    this.socket = null;
    this.timeoutMillis = 1000;
    if (!PrivilegeState.isConnectDenied())
      PrivilegeManager.enablePrivilege("UniversalConnect");
    InetAddress localAddress = InetAddress.getLocalHost();
    this.hostName = localAddress.getHostName();
    Object unused = null;
    SocketException firstError = null;
    // Try to bind to one of the reserved source ports first
    for (int port = 721; port <= 731; port++)
      try
      {
        this.socket = new Socket(host, 515, localAddress, port);
        break;
      }
      catch (ConnectException e)
      {
        try
        {
          Thread.sleep(5000L);
        }
        catch (InterruptedException interrupted)
        {
        }
        if (firstError == null)
          firstError = e;
      }
      catch (BindException e)
      {
      }
      catch (SocketException e)
      {
        if (firstError == null)
          firstError = e;
      }
      catch (SecurityException e)
      {
      }
    if (this.socket == null)
      try
      {
        this.socket = new Socket(host, 515);
      }
      catch (BindException e)
      {
        throw e;
      }
      catch (SocketException e)
      {
        if (firstError != null)
          throw firstError;
        throw e;
      }
      catch (SecurityException e)
      {
        throw e;
      }
    try
    {
      this.socket.setSoTimeout(this.timeoutMillis);
      this.socket.setTcpNoDelay(true);
      this.socket.setSoLinger(false, 0);
    }
    catch (SocketException e)
    {
    }
    catch (SecurityException e)
    {
    }
    this.inputStream = this.socket.getInputStream();
    this.outputStream = this.socket.getOutputStream();
    this.jobNumber = String.valueOf((int)(Math.random() * 899.0D + 100.0D));
    this.userName = "Anonymous";
    if ((this.hostName == null) || (this.hostName.length() == 0))
      this.hostName = "Anonymous";
    this.dataFileControl = (new StringBuffer("dfA").append(this.jobNumber).append(this.hostName).append("\n").toString());
    this.controlFileText = controlFields;
  }

  public int setControlField(char field, String value, String secondValue)
  {
    if (value == null)
      return -1;
    switch (field)
    {
    case 'I':
      this.indent = value;
      break;
    case 'W':
      this.width = value;
      break;
    case 'J':
      this.jobName = value;
      break;
    case 'C':
      this.className = value;
      break;
    case 'H':
      this.hostName = value;
      break;
    case 'M':
      this.userName = value;
      break;
    case 'L':
      this.userName = value;
      break;
    case 'T':
      this.jobTitle = value;
      break;
    case 'P':
      this.userName = value;
      break;
    case '1':
    case '2':
    case '3':
    case '4':
    case 'N':
    case 'U':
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
      if (secondValue == null)
        return -1;
      this.dataFileControl = (new StringBuffer("dfA").append(value).append(secondValue).append("\n").toString());
      break;
    case 'S':
      if (secondValue == null)
        return -1;
      this.deviceName = value;
      this.inodeNumber = secondValue;
      break;
    default:
      break;
    }
    this.controlFileText = (this.controlFileText + field);
    return 0;
  }

  private void sendString(String text)
    throws IOException
  {
    sendBytes(text.getBytes());
  }

  private void sendBytes(byte[] data)
    throws IOException
  {
    this.outputStream.write(data);
    this.outputStream.flush();
  }

  private void readAck()
    throws IOException
  {
    int ack = this.inputStream.read();
    if (ack != 0)
      throw new ProtocolException(new StringBuffer("Print server ").append(this.queue).append("@").append(this.host).append(" refused lpr request").toString());
  }

  public void startJob()
    throws IOException
  {
    sendString(new StringBuffer("\u0002").append(this.queue).append("\n").toString());
    readAck();
    sendControlFile();
  }

  private String controlLine(char field)
  {
    switch (field)
    {
    case '1':
    case '2':
    case '3':
    case '4':
    case 'N':
    case 'U':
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
      return new StringBuffer(String.valueOf(field)).append(this.dataFileControl).toString();
    case 'C':
      return new StringBuffer("C").append(this.className).append("\n").toString();
    case 'H':
      return new StringBuffer("H").append(this.hostName).append("\n").toString();
    case 'I':
      return new StringBuffer("I").append(this.indent).append("\n").toString();
    case 'J':
      return new StringBuffer("J").append(this.jobName).append("\n").toString();
    case 'M':
    case 'L':
      return new StringBuffer(String.valueOf(field)).append(this.userName).append("\n").toString();
    case 'P':
      return new StringBuffer(String.valueOf(field)).append(this.userName).append("\n").toString();
    case 'S':
      return new StringBuffer("S").append(this.deviceName).append(" ").append(this.inodeNumber).append("\n").toString();
    case 'T':
      return new StringBuffer("T").append(this.jobTitle).append("\n").toString();
    case 'W':
      return new StringBuffer("W").append(this.width).append("\n").toString();
    }
    return "";
  }

  private void sendControlFile()
    throws IOException
  {
    String controlFileName = new StringBuffer("cfA").append(this.jobNumber).append(this.hostName).append("\n").toString();
    int length = 0;
    StringBuffer controlFile = new StringBuffer();
    int fieldCount = this.controlFileText.length();
    for (int k = 0; k < fieldCount; k++)
      controlFile.append(controlLine(this.controlFileText.charAt(k)));
    length = controlFile.length();
    String command = new StringBuffer("\u0002").append(length).append(" ").append(controlFileName).toString();
    sendString(command);
    readAck();
    if (controlFile.length() != 0)
      sendString(new StringBuffer(String.valueOf(controlFile)).append('\000').toString());
  }

  public void sendDataFile(byte[] data, int length)
    throws IOException
  {
    String command = new StringBuffer("\u0003").append(String.valueOf(length)).append(" ").append(this.dataFileControl).toString();
    sendString(command);
    readAck();
    this.outputStream.write(data, 0, length);
    this.outputStream.write(0);
    this.outputStream.flush();
    readAck();
  }

  public void finishJob()
    throws IOException
  {
    this.inputStream.close();
    this.outputStream.close();
    this.socket.close();
    this.socket = null;
    this.inputStream = null;
    this.outputStream = null;
  }

  public int getStatus()
  {
    return 0;
  }

  public String getOption(String key, String value)
  {
    return null;
  }

  public String getSetting(String key, String value)
  {
    return null;
  }

  public int getFlag(String key, String value)
  {
    return 0;
  }

  public int getState()
  {
    return 0;
  }

  private String controlFileText = "";
  private String host;
  private String queue;
  private Socket socket;
  private OutputStream outputStream;
  private InputStream inputStream;
  private int timeoutMillis;
  private String indent;
  private String width;
  private String deviceName;
  private String inodeNumber;
  private String className;
  private String hostName;
  private String jobNumber;
  private String jobName;
  private String userName;
  private String jobTitle;
  private String dataFileControl;
}
