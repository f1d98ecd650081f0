/*
 * A whitelist entry of description, URL and IP address strings, written by toString as three
 * fields joined by "___". The string constructor reads one entry back, and getListFromString reads
 * entries separated by ';'. Neither a separator inside a field nor a field count is checked on
 * write.
 */
package com.belvolix.atlassian.common.data;

import java.util.ArrayList;
import java.util.List;

public class BelvoLixIDWhiteListItem {
    String description;
    String url;
    String ipAddress;

    /**
     * toString then gives six underscores, which the string constructor reads back as three empty
     * fields.
     */
    public BelvoLixIDWhiteListItem() {
        this.description = "";
        this.url = "";
        this.ipAddress = "";
    }
    /**
     * Fewer than two "___" separators throws ArrayIndexOutOfBoundsException. Extra parts are
     * ignored, so "a___b___c___d" keeps ip "c" and drops "d".
     */
    public BelvoLixIDWhiteListItem(String serializedstring) {
        // keep trailing empty parts so items with an empty ip address can be read back
        String[] partsOfItem = serializedstring.split("___", -1);
        this.description = partsOfItem[0];
        this.url = partsOfItem[1];
        this.ipAddress = partsOfItem[2];
    }

    public BelvoLixIDWhiteListItem(String description, String url, String ipAddress) {
        this.description = description;
        this.url = url;
        this.ipAddress = ipAddress;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Empty items, such as the one an empty input yields, are skipped, as they hold no three parts.
     */
    public static List<BelvoLixIDWhiteListItem> getListFromString(String whiteListstring){
        List<BelvoLixIDWhiteListItem> result = new ArrayList<>();
        // A ';' inside any field splits that entry. For example, "x___u___1;;y___v___" gives two
        // items, the second with an empty ip.
        String[] arrayOfItems = whiteListstring.split(";");
        for(String item:arrayOfItems){
            if(!item.isEmpty())
                result.add(new BelvoLixIDWhiteListItem(item));
        }
        return result;
    }

    @Override
    public String toString(){
        return this.description + "___" + this.url + "___" + this.ipAddress;
    }
}
