/*
 * Sends an email and password as the GetOrderHistory call and, acting as its own reply type, turns
 * an array reply into a list of GetTarget, one per element. Each parse method creates a fresh
 * GetOrderHistory, so the request's credentials are not carried into the reply. An object reply
 * goes only through the base fromJson and leaves the list null.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the user's past orders; the same class holds the reply, newest first. The list stays
 * null when the reply could not be read.
 */
public class GetOrderHistory extends TaxiMessageResponse implements TaxiMessage
{
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";

    private String email;
    private String password;

    public ArrayList<GetTarget> OrderHistoryArray;

    /**
     * Chain setEmail before setPassword, because setPassword returns nothing.
     */
    public GetOrderHistory setEmail(String email)
    {
        this.email = email;
        return this;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    public String getType(boolean state)
    {
        return "GetOrderHistory";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        obj.put(mEmailTag, email);
        obj.put(mPasswordTag, password);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        GetOrderHistory res = new GetOrderHistory();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        GetOrderHistory res = new GetOrderHistory();
        res.fromJsonArray(arr);
        return res;
    }

    @Override
    public void fromJsonArray(JSONArray arr) {

        super.fromJsonArray(arr);

        if (response == 0)
        {
            // The list is built locally and published only after every element is read, so a
            // failure never leaves a partial list.
            ArrayList<GetTarget> list = new ArrayList<>();
            try {
                for (int i = 0; i < arr.length(); i++) {
                    GetTarget target = new GetTarget();
                    target.fromJson(arr.getJSONObject(i));
                    // A GetTarget that could not read its element fails the whole list. For
                    // example, with three orders and the second one unreadable, OrderHistoryArray
                    // stays null and response becomes 3.
                    if (target.getResponse() != 0)
                        throw new JSONException("unreadable order " + i);
                    list.add(target);
                }
                OrderHistoryArray = list;
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}
