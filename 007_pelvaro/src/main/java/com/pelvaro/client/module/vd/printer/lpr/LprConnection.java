package com.pelvaro.client.module.vd.printer.lpr;

import java.io.IOException;

public abstract interface LprConnection
{
  public static final int LPR_PORT = 515;
  public static final int RESERVED_PORT_LOW = 721;
  public static final int RESERVED_PORT_HIGH = 731;
  public static final int SOCKET_TIMEOUT_MS = 1000;
  public static final String ANONYMOUS_USER = "Anonymous";
  public static final int MODE_NONE = 0;
  public static final int MODE_1 = 1;
  public static final int MODE_2 = 2;
  public static final int MODE_3 = 3;
  public static final int MODE_4 = 4;
  public static final int MODE_MASK = 15;
  public static final String CTRL_ONE = "\u0001";
  public static final String CTRL_TWO = "\u0002";
  public static final String CTRL_THREE = "\u0003";
  public static final String CTRL_FOUR = "\u0004";
  public static final String CTRL_FIVE = "\u0005";
  public static final String CTRL_ONE_ALT = "\u0001";
  public static final String CTRL_TWO_ALT = "\u0002";
  public static final String CTRL_THREE_ALT = "\u0003";

  public abstract int setControlField(char field, String value, String secondValue);

  public abstract void startJob()
    throws IOException;

  public abstract void sendDataFile(byte[] data, int length)
    throws IOException;

  public abstract void finishJob()
    throws IOException;

  public abstract int getStatus();

  public abstract String getOption(String key, String value);

  public abstract String getSetting(String key, String value);

  public abstract int getFlag(String key, String value);

  public abstract int getState();
}
