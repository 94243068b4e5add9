/*
 * Turns a numeric error id into a localized engine message and can append a quoted detail to it.
 */
package com.pelvaro.client.Ui;

import com.pelvaro.client.LocaleManager;

public class ErrorMessages
  implements MessageFormatter
{
  /**
   * id selects the message, and subst, when non-null, adds extra detail such as a name; the result
   * is built fresh on each call.
   */
  public String format(int id, Object subst)
  {
    String message = null;
    // Ids 1 to 21 each map to one fixed resource key; for example, 10 selects
    // ENG_ADDRESS_NOT_SPECIFIED and 11 selects ENG_SERVER_NOT_FOUND.
    switch (id) {
    case 1:
      message = LocaleManager.engineStrings.getString("ENG_DRIVERNAME_MISSING");
      break;
    case 2:
      message = LocaleManager.engineStrings.getString("ENG_CLASS_NOT_FOUND");
      break;
    case 3:
      message = LocaleManager.engineStrings.getString("ENG_CANNOT_ACCESS_CONSTRUCTOR");
      break;
    case 4:
      message = LocaleManager.engineStrings.getString("ENG_NO_EMPTY_CONSTRUCTOR");
      break;
    case 5:
      message = LocaleManager.engineStrings.getString("ENG_OBJECT_NOT_MODULE");
      break;
    case 6:
      message = LocaleManager.engineStrings.getString("ENG_OBJECT_NOT_WD");
      break;
    case 7:
      message = LocaleManager.engineStrings.getString("ENG_OBJECT_NOT_TD");
      break;
    case 8:
      message = LocaleManager.engineStrings.getString("ENG_OBJECT_NOT_PD");
      break;
    case 9:
      message = LocaleManager.engineStrings.getString("ENG_OBJECT_NOT_VD");
      break;
    case 10:
      message = LocaleManager.engineStrings.getString("ENG_ADDRESS_NOT_SPECIFIED");
      break;
    case 11:
      message = LocaleManager.engineStrings.getString("ENG_SERVER_NOT_FOUND");
      break;
    case 12:
      message = LocaleManager.engineStrings.getString("ENG_SERVER_NOT_ACCEPTING");
      break;
    case 13:
      message = LocaleManager.engineStrings.getString("ENG_SERVER_BUSY");
      break;
    case 14:
      message = LocaleManager.engineStrings.getString("ENG_NO_CONNECT_SECURITY");
      break;
    case 15:
      message = LocaleManager.engineStrings.getString("ENG_UNKNOWN_CMD");
      break;
    case 16:
      message = LocaleManager.engineStrings.getString("ENG_UNKNOWN_ERROR");
      break;
    case 17:
      message = LocaleManager.engineStrings.getString("ENG_GENERIC_ERROR");
      break;
    case 18:
      message = LocaleManager.engineStrings.getString("ENG_NO_BROWSING_SECURITY");
      break;
    case 19:
      message = LocaleManager.engineStrings.getString("ENG_NO_BROWSING_NO_BROADCASTS");
      break;
    case 20:
      message = LocaleManager.engineStrings.getString("ENG_OBJECT_ABSTRACT");
      break;


      case 21:
       message = LocaleManager.engineStrings.getString("ENG_MEMORY_ERR");
      break;

    default:
      // Any other id, including 0 and negatives, gets the unknown-code text with the id in
      // parentheses; for example, 99 gives that text followed by " (99)".
      message = new StringBuffer(String.valueOf(LocaleManager.engineStrings.getString("ENG_UNKNOWN_ERROR_CODE"))).append(" (").append(id).append(")").toString();
    }
    // A non-null subst is appended after a space in double quotes and converted to text by string
    // conversion, so format(11, "host1") gives the not-found text followed by "host1" in quotes.
    if (subst != null) {
      message = new StringBuffer(String.valueOf(message)).append(" \"").append(subst).append("\"").toString();
    }
    return message;
  }
}
