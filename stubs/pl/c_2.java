/*
 * Stand-in for the ad-kit SDK (an ad service that can't be had here), written from the calls that
 * SnapchatAdsModule makes: the data of one event.
 */
package pl;

import java.util.LinkedHashMap;
import java.util.Map;

public final class c_2 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public c_2(String itemCategory, String itemIds, String eventDescription, Integer numberOfItems,
               String price, String currency, Boolean paymentInfoAvailable, String transactionId,
               String searchString, String signUpMethod, Boolean success, String level,
               String email, String phoneNumber) {
        values.put("itemCategory", itemCategory);
        values.put("itemIds", itemIds);
        values.put("eventDescription", eventDescription);
        values.put("numberOfItems", numberOfItems);
        values.put("price", price);
        values.put("currency", currency);
        values.put("paymentInfoAvailable", paymentInfoAvailable);
        values.put("transactionId", transactionId);
        values.put("searchString", searchString);
        values.put("signUpMethod", signUpMethod);
        values.put("success", success);
        values.put("level", level);
        values.put("email", email);
        values.put("phoneNumber", phoneNumber);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
