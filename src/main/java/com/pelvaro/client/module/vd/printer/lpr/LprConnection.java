package com.pelvaro.client.module.vd.printer.lpr;

import java.io.IOException;

public interface LprConnection {

  int LPR_PORT = 515;
  int MIN_LOCAL_PORT = 721;
  int MAX_LOCAL_PORT = 731;

  int DEFAULT_TIMEOUT_MS = 1000;
  String ANONYMOUS_USER = "Anonymous";

  int ZERO_VALUE = 0x0;
  int ONE_VALUE = 0x1;
  int TWO_VALUE = 0x2;
  int THREE_VALUE = 0x3;
  int FOUR_VALUE = 0x4;
  int LPR_FLAG_15 = 0xf;

  String CONTROL_CODE_1 = "\u0001";
  String CONTROL_CODE_2 = "\u0002";
  String CONTROL_CODE_3 = "\u0003";
  String CONTROL_CODE_4 = "\u0004";
  String CONTROL_CODE_5 = "\u0005";

  String ALT_CONTROL_CODE_1 = "\u0001";
  String ALT_CONTROL_CODE_2 = "\u0002";
  String ALT_CONTROL_CODE_3 = "\u0003";

  void startJob() throws IOException;

  void sendData(byte data[], int length) throws IOException;

  void endJob() throws IOException;

  int getErrorCode();

  String formatOption(String tag, String data);

  String formatJobField(String tag, String data);

  int compareKeys(String key1, String key2);

  int getTimeoutSeconds();

}
