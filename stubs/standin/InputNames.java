/*
 * Part of the session server stand-in (see SessionServer): names the client's keyboard and
 * mouse commands as the winstation driver writes them, for the stand-in's printout; the keys
 * that the hotkeys send also by name.
 */
package standin;

class InputNames {

    static final String[] BUTTONS = {"move", "left down", "left up", "right down", "right up",
            "middle down", "middle up", "double click"};

    /** Names of the key map's codes that the hotkeys send ("code name,"). */
    static final String KEYS = ",00 Esc,02 Tab,04 Ctrl,05 Shift,08 Alt,0a CapsLock,39 Delete,45 Kanji,46 NoConvert,"
            + "47 Convert,48 Kana,";

    /** The command named with its key codes or pointer positions, or null if it is no input. */
    static String describe(byte[] c) {
        int op = c[0] & 0xFF;
        StringBuilder s = new StringBuilder();
        if (op == 60) {
            // 3-byte events: flags (1 up, 2 key of the key map, 4 injected character), 2-byte code
            for (int i = 3; i + 3 <= c.length; i += 3) {
                int flags = c[i] & 0xFF, code = SessionServer.readShort(c, i + 1);
                s.append(i > 3 ? "; " : "").append((flags & 2) != 0 ? "key " : "char ")
                        .append((flags & 4) != 0 ? "typed" : (flags & 1) != 0 ? "up" : "down")
                        .append(String.format(" code 0x%02x", code));
                if ((flags & 2) == 0 && code >= 32) s.append(" '").append((char) code).append('\'');
                int name = KEYS.indexOf(String.format(",%02x ", code));
                if ((flags & 2) != 0 && name >= 0) s.append(KEYS, name + 3, KEYS.indexOf(',', name + 1));
            }
            return "keyboard: " + s;
        }
        if (op == 13) {
            // absolute position 0..65535 both ways, then the button flags
            return "mouse: " + flags(c[5] & 0xFF) + " at " + SessionServer.readShort(c, 1) + ","
                    + SessionServer.readShort(c, 3);
        }
        if (op == 55) return String.format("keyboard leds: 0x%02x", c[1] & 0xFF);
        if (op == 61 && c.length >= 10 && c[2] == 8) {
            return "mouse wheel: " + (short) SessionServer.readShort(c, 8) + " at "
                    + SessionServer.readShort(c, 3) + "," + SessionServer.readShort(c, 5);
        }
        return null;
    }

    static String flags(int f) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < BUTTONS.length; i++) {
            if ((f & 1 << i) != 0) s.append(s.length() > 0 ? "+" : "").append(BUTTONS[i]);
        }
        return s.length() > 0 ? s.toString() : String.format("flags 0x%02x", f);
    }
}
