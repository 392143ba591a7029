/*
 * Pulls login result fields out of an XML reply through SAX callbacks. Only elements inside
 * mebooks are read. startElement empties textBuffer at error, description, nickname, userid, phone
 * and email, characters appends text, and endElement copies the buffer into the matching field,
 * trimming only nickname and userid. A repeated element keeps its last value, and fields whose
 * element never appeared stay null, so the getters are meant for after parsing ends.
 */
package tw.com.renberio.icrtmebook;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 登入回應解析器。
 */
public class LoginResponseParser extends DefaultHandler {

    private boolean inMebooks;
    private String textBuffer;
    private String errorText;
    private String description;
    private String userId;
    private String nickname;

    /**
     * These stay null unless phone or email appears inside mebooks, and their text is kept
     * untrimmed.
     */
    private String pendingPhone;
    private String pendingEmail;

    /**
     * 建構方法。
     */
    public LoginResponseParser() {
        inMebooks = false;

        pendingPhone = null;
        pendingEmail = null;
    }

    /**
     * 取得使用者的電子郵件信箱。
     *
     * @return 電子郵件信箱。若伺服端沒有電子郵件信箱的資料，則回傳 null。
     */
    public String getEmail() {
        return pendingEmail;
    }

    /**
     * 取得錯誤代碼。
     *
     * @return 伺服端回傳的錯誤代碼；若沒有錯誤代碼或無法解析，則 -1
     */
    public int getErrorCode() {
        // errorText is parsed as it stands: "0" gives 0, but "\n0\n" with surrounding whitespace
        // throws NumberFormatException and gives -1, the same result as a missing element.
        if (null == errorText) {
            return -1;
        }
        try {
            return Integer.valueOf(errorText);
        } catch (NumberFormatException e) {
        }

        return -1;
    }

    /**
     * 取得伺服端回應的文字描述。
     *
     * @return 伺服端回應的文字描述，若伺服端並未回應文字描述，則為 null
     */
    public String getDescription() {
        return description;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (null == ch) {
            textBuffer = "" + textBuffer;
        } else {
            // Appends because SAX may deliver one element's text in several pieces.
            textBuffer += new String(ch, start, length);
        }
    }

    /**
     * 取得伺服端回應的使用者顯示名稱。
     *
     * @return 伺服端回應的使用者顯示名稱
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * 取得使用者的電話號碼。
     *
     * @return 電話號碼。若伺服端沒有電話號碼的資料，則回傳 null。
     */
    public String getPhone() {
        return pendingPhone;
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // Closing mebooks stops capture, so matching elements after it are ignored.
        if (localName.equalsIgnoreCase("mebooks")) {
            inMebooks = false;
        } else if (inMebooks) {
            if (localName.equalsIgnoreCase("error")) {
                errorText = textBuffer;
            } else if (localName.equalsIgnoreCase("description")) {
                description = textBuffer;
            } else if (localName.equalsIgnoreCase("nickname")) {
                nickname = textBuffer.trim();
            } else if (localName.equalsIgnoreCase("userid")) {
                userId = textBuffer.trim();
            } else if (localName.equalsIgnoreCase("phone")) {
                pendingPhone = textBuffer;
            } else if (localName.equalsIgnoreCase("email")) {
                pendingEmail = textBuffer;
            }
        }
    }

    /**
     * 取得使用者的 ID。
     *
     * @return 使用者 ID
     */
    public String getUserId() {
        return userId;
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) {
        if (localName.equalsIgnoreCase("mebooks")) {
            inMebooks = true;
        } else if (inMebooks) {
            if (localName.equalsIgnoreCase("error")) {
                textBuffer = "";
            } else if (localName.equalsIgnoreCase("description")) {
                textBuffer = "";
            } else if (localName.equalsIgnoreCase("nickname")) {
                textBuffer = "";
            } else if (localName.equalsIgnoreCase("userid")) {
                textBuffer = "";
            } else if (localName.equalsIgnoreCase("phone")) {
                textBuffer = "";
            } else if (localName.equalsIgnoreCase("email")) {
                textBuffer = "";
            }
        }
    }

}
