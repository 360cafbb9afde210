/*
 * Builds relative request strings of the form path?nr=...&pw=..., which RequestLoader splits into
 * a path and a form body; phone, password and code are percent-encoded with Uri.encode.
 */
package de.obretia.getsmart.base.data;

import android.net.Uri;

/**
 * builds the requests to the customer server; RequestLoader resolves them against the setting base_url
 */
public class RequestHolder {

    private static String login(String request, String phone, String pw) {
        return request + "?nr=" + Uri.encode(phone) + "&pw=" + Uri.encode(pw);
    }

    public static String getCreditUrl(String phone, String pw) {
        return login("credit", phone, pw);
    }

    public static String getCreditOptionUrl(String phone, String pw) {
        return login("options", phone, pw);
    }

    /**
     * @param action "&action=set" or "&action=del"
     */
    public static String getOrderOptionUrl(String phone, String pw, String code, String action) {
        // action is appended unencoded, so it must bring its own leading ampersand. Example: code
        // SMS100 with "&action=set" gives option?nr=...&pw=...&code=SMS100&action=set.
        return login("option", phone, pw) + "&code=" + Uri.encode(code) + action;
    }

    public static String getClientDataUrl(String phone, String pw) {
        return login("user", phone, pw);
    }

    public static String getLinksUrl(String phone, String pw) {
        return login("links", phone, pw);
    }
}
