/*
 * Turns the MessagingList array of a reply into RideMessage objects once the parent fromJson has
 * left response at 0. Each record must carry all three tags, Message, FromDriver and Time; if any
 * record fails to read, the whole list is dropped.
 */
package com.solteno.responses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Messages of the current order, oldest first. MessagingList stays null when the reply could not
 * be read.
 */
public class GetMessagesForCurrentRideResponse extends LoginResponse
{
    private static final String mMessagingListTag = "MessagingList";
    private static final String mMessageTag = "Message";
    private static final String mFromDriverTag = "FromDriver";
    private static final String mTimeTag = "Time";

    /**
     * One message: its text, whether the driver sent it, and when ("HH:MM").
     */
    public static class RideMessage
    {
        public String Message;
        public boolean FromDriver;
        public String Time;
    }

    public ArrayList<RideMessage> MessagingList;

    public GetMessagesForCurrentRideResponse() {
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            // Built apart from the field and assigned only after the last record, so a bad record
            // in the middle never leaves MessagingList holding the messages read before it.
            ArrayList<RideMessage> list = new ArrayList<>();
            try {
                JSONArray arr = obj.getJSONArray(mMessagingListTag);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject rec = arr.getJSONObject(i);
                    RideMessage message = new RideMessage();
                    message.Message = rec.getString(mMessageTag);
                    message.FromDriver = rec.getBoolean(mFromDriverTag);
                    message.Time = rec.getString(mTimeTag);
                    list.add(message);
                }
                // Reached only when every record was read; an empty JSON array gives an empty list
                // here, not null.
                MessagingList = list;
            } catch (JSONException e) {
                // A missing array, an element that is not an object, or a record missing any of
                // the three tags ends up here.
                response = 3;
            }
        }
    }
}
