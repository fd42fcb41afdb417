/*
 * Builds the request an Android taxi client sends to place an order: pickup, destination,
 * passenger counts, forty boolean option flags, booking time and remark, plus either login
 * credentials or a device identifier. Each setter stores one value and returns the same instance,
 * so calls can be chained in any order before toJson turns the collected state into a JSON string.
 * getType reports the message name, which setEnableAnonymousOrders switches between a plain and an
 * anonymous form. The same flag decides in toJson whether the imei or the email and password are
 * sent. The server's answer comes back through parseResponseFromJson or
 * parseResponseFromJsonArray, each of which builds an AddTargetResponse.
 */
package com.solteno.model;

import android.content.Context;
import android.util.Log;

import com.solteno.requests.TaxiMessage;
import com.solteno.responses.AddTargetResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four overridden methods further down make up the TaxiMessage contract: getType for the
 * message name, toJson for the body, and two parse methods for the answer.
 */
public class AddTarget implements TaxiMessage {

    // TAGS
    private static final String mType1 = "type1";
    private static final String mType2 = "type2";
    private static final String mType3 = "type3";
    private static final String mType4 = "type4";
    private static final String mType5 = "type5";
    private static final String mType6 = "type6";
    private static final String mType7 = "type7";
    private static final String mType8 = "type8";
    private static final String mType9 = "type9";
    private static final String mType10 = "type10";
    private static final String mType11 = "type11";
    private static final String mType12 = "type12";
    private static final String mType13 = "type13";
    private static final String mType14 = "type14";
    private static final String mType15 = "type15";
    private static final String mType16 = "type16";
    private static final String mType17 = "type17";
    private static final String mType18 = "type18";
    private static final String mType19 = "type19";
    private static final String mType20 = "type20";
    /**
     * JSON keys for the twenty vehicle flags. toJson pairs each key typeNVehicle with the field of
     * the same name, and setTypeVehicleN fills that field.
     */
    private static final String mType1Vehicle = "type1Vehicle";
    private static final String mType2Vehicle = "type2Vehicle";
    private static final String mType3Vehicle = "type3Vehicle";
    private static final String mType4Vehicle = "type4Vehicle";
    private static final String mType5Vehicle = "type5Vehicle";
    private static final String mType6Vehicle = "type6Vehicle";
    private static final String mType7Vehicle = "type7Vehicle";
    private static final String mType8Vehicle = "type8Vehicle";
    private static final String mType9Vehicle = "type9Vehicle";
    private static final String mType10Vehicle = "type10Vehicle";
    private static final String mType11Vehicle = "type11Vehicle";
    private static final String mType12Vehicle = "type12Vehicle";
    private static final String mType13Vehicle = "type13Vehicle";
    private static final String mType14Vehicle = "type14Vehicle";
    private static final String mType15Vehicle = "type15Vehicle";
    private static final String mType16Vehicle = "type16Vehicle";
    private static final String mType17Vehicle = "type17Vehicle";
    private static final String mType18Vehicle = "type18Vehicle";
    private static final String mType19Vehicle = "type19Vehicle";
    private static final String mType20Vehicle = "type20Vehicle";
    /**
     * Keys for the remaining fields. email and password are written only for non-anonymous orders,
     * imei only for anonymous ones, and forceOrderOnUnitId only when a non-empty unit id is set.
     */
    private static final String mAddressTag = "address";
    private static final String mBookAtTimeTag = "bookattime";
    private static final String mNumberOfKidsTag = "numb_of_kids";
    private static final String mNumberOfPeopleTag = "numb_of_people";
    private static final String mRemarkTag = "remark";
    private static final String mPreorderTag = "preorder";
    private static final String mLatTag = "lat";
    private static final String mLonTag = "lon";
    private static final String mForceOrderOnUnitIdTag = "forceOrderOnUnitId";
    private static final String mDestinationAddressTag = "destinationAddress";
    private static final String mDestinationLatTag = "destinationLat";
    private static final String mDestinationLonTag = "destinationLon";
    private static final String mEmailTag = "email";
    private static final String mPasswordTag = "password";
    private static final String mImeiTag = "imei";


    /**
     * Set by setEnableAnonymousOrders on this instance; an order that never calls it is a plain
     * one.
     */
    private String mType = "InsertTarget";
    /**
     * Boxed flag that toJson reads to choose between sending the imei and sending email and
     * password. setEnableAnonymousOrders keeps it in step with mType.
     */
    private Boolean enableAnonymousOrders = false;
    /**
     * Read only in the non-anonymous branch of toJson, where it is unboxed. A null set through
     * setEnableCompanyOrders therefore makes toJson throw.
     */
    private Boolean enableCompanyOrders = false;
    //company order used to set order on company
    private boolean companyOrder;

    /**
     * Kept only for toJson, which passes it to the helper that adds extra credentials to the
     * finished object.
     */
    private Context context;
    /**
     * Defaults to an empty string, so an anonymous order built without setImei still carries the
     * imei key.
     */
    private String imei = "";
    /**
     * Log tag used by both parse methods.
     */
    private static final String TAG = "MainActivity";

    public AddTarget(Context context) {
        // initiate the context
        this.context = context;
    }

    /**
     * value must not be null, because the check below unboxes it. Besides storing the flag, this
     * switches the message type between the two names.
     */
    public AddTarget setEnableAnonymousOrders(Boolean value) {
        this.enableAnonymousOrders = value;
        mType = "InsertTargetAnonymous";
        if (!value) {
            mType = "InsertTarget";
        }
        return this;
    }


    /**
     * Has no effect on anonymous orders, because toJson checks this flag only in the credentials
     * branch.
     */
    public AddTarget setEnableCompanyOrders(Boolean value) {
        this.enableCompanyOrders = value;
        return this;
    }

    /**
     * Sent under the key "order" only when company orders are enabled and the order is not
     * anonymous. Otherwise the value is kept but never serialised.
     */
    public AddTarget setCompanyOrder(boolean value) {
        this.companyOrder = value;
        return this;
    }

    /**
     * Read only when anonymous orders are enabled. Passing null makes toJson drop the imei key,
     * because org.json removes a key that is put with a null value.
     */
    public AddTarget setImei(String imei) {
        this.imei = imei;
        return this;
    }


    /**
     * A single formatter shared by all instances through the static field. It writes bookAtTime as
     * year-month-day followed by 24-hour hours:minutes:seconds, in the device's default time zone,
     * using an English locale.
     */
    private static final Format formatter = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private String address;
    /**
     * Stored already rounded to six decimals by setLat. It is 0.0 until set, and toJson always
     * writes it.
     */
    private double lat;
    private double lon;
    private String destinationAddress;
    /**
     * Also 0.0 until set and always written, so an order with no destination sends zero
     * coordinates and no destinationAddress key.
     */
    private double destinationLat;
    private double destinationLon;
    /**
     * No range check is made here or in toJson: any int, including zero or a negative value, is
     * written as given.
     */
    private int numberOfPeople;
    private int numberOfKids;
    /**
     * Each of the twenty typeN flags defaults to false and is always written under the key typeN,
     * so an option that was never set goes out as false rather than missing.
     */
    private boolean type1;
    private boolean type2;
    private boolean type3;
    private boolean type4;
    private boolean type5;
    private boolean type6;
    private boolean type7;
    private boolean type8;
    private boolean type9;
    private boolean type10;
    private boolean type11;
    private boolean type12;
    private boolean type13;
    private boolean type14;
    private boolean type15;
    private boolean type16;
    private boolean type17;
    private boolean type18;
    private boolean type19;
    private boolean type20;

    /**
     * The vehicle flags work the same way: false by default, and always written under the key
     * typeNVehicle.
     */
    private boolean type1Vehicle;
    private boolean type2Vehicle;
    private boolean type3Vehicle;
    private boolean type4Vehicle;
    private boolean type5Vehicle;
    private boolean type6Vehicle;
    private boolean type7Vehicle;
    private boolean type8Vehicle;
    private boolean type9Vehicle;
    private boolean type10Vehicle;
    private boolean type11Vehicle;
    private boolean type12Vehicle;
    private boolean type13Vehicle;
    private boolean type14Vehicle;
    private boolean type15Vehicle;
    private boolean type16Vehicle;
    private boolean type17Vehicle;
    private boolean type18Vehicle;
    private boolean type19Vehicle;
    private boolean type20Vehicle;
    /**
     * Must be set before toJson runs. The formatter gets this value directly and throws on null
     * instead of producing text.
     */
    private Date bookAtTime;
    /**
     * If left null, the remark key is dropped from the JSON, because org.json removes a key put
     * with null.
     */
    private String remark;
    private boolean preorder;
    /**
     * Filled only by setUnitId. Null or empty means no unit is forced, and the key is left out.
     */
    private String forceOrderOnUnitId;
    /**
     * Sent only for non-anonymous orders. toJson first passes it through RijndaelHelper.Encrypt
     * when AppSettings has that option on.
     */
    private String email;
    private String password;

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address the address to set
     * @return
     */
    public AddTarget setAddress(String address) {
        this.address = address;
        return this;
    }

    /**
     * @return the lat
     */
    public double getLat() {
        return lat;
    }

    /**
     * @param lat the lat to set
     * @return
     */
    public AddTarget setLat(double lat) {
        // round the double using: Math.round throws away the decimal part,
        // so
        // we multiply by 1000000, round the modified double, then divide by
        // 1000000 again
        lat = Math.round(lat * 1000000) / 1000000d;
        // Example: 46.05694678 times 1000000 is 46056946.78, which rounds to 46056947 and is
        // stored as 46.056947. A NaN input is stored as 0.0, because Math.round returns 0 for NaN,
        // so toJson never receives a NaN from this setter.
        this.lat = lat;
        return this;
    }

    /**
     * @return the lon
     */
    public double getLon() {
        return lon;
    }

    /**
     * @param lon the lon to set
     *            format is like: 21.123456
     * @return
     */
    public AddTarget setLon(double lon) {
        // round the double using: Math.round throws away the decimal part,
        // so
        // we multiply by 1000000, round the modified double, then divide by
        // 1000000 again
        lon = Math.round(lon * 1000000) / 1000000d;
        // Same six-decimal rounding as setLat. For example, -21.1234564 scales to -21123456.4,
        // which rounds to -21123456 and is stored as -21.123456.
        this.lon = lon;
        return this;
    }

    /**
     * @return the destinationAddress
     */
    public String getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * @param destinationAddress the destinationAddress to set
     * @return
     */
    public AddTarget setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
        return this;
    }

    /**
     * @return the destinationLat
     */
    public double getDestinationLat() {
        return destinationLat;
    }

    /**
     * @param destinationLat the destinationLat to set
     * @return
     */
    public AddTarget setDestinationLat(double destinationLat) {
        // round the double using: Math.round throws away the decimal part,
        // so
        // we multiply by 1000000, round the modified double, then divide by
        // 1000000 again
        destinationLat = Math.round(destinationLat*1000000)/1000000d;
        // Rounded like the pickup latitude, because Math.round returns a long of whole millionths,
        // which is then divided back.
        this.destinationLat = destinationLat;
        return this;
    }

    /**
     * @return the destinationLon
     */
    public double getDestinationLon() {
        return destinationLon;
    }

    /**
     * @param destinationLon the destinationLon to set
     * @return
     */
    public AddTarget setDestinationLon(double destinationLon) {
        // round the double using: Math.round throws away the decimal part,
        // so
        // we multiply by 1000000, round the modified double, then divide by
        // 1000000 again
        destinationLon = Math.round(destinationLon * 1000000) / 1000000d;
        // Same rounding as the other three coordinate setters, so all four coordinates reach the
        // JSON with at most six decimals.
        this.destinationLon = destinationLon;
        return this;
    }

    /**
     * @param numberOfPeople the numberOfPeople to set
     * @return
     */
    public AddTarget setNumberOfPeople(int numberOfPeople) {
        this.numberOfPeople = numberOfPeople;
        return this;
    }

    /**
     * @param numberOfKids the numberOfKids to set
     * @return
     */
    public AddTarget setNumberOfKids(int numberOfKids) {
        this.numberOfKids = numberOfKids;
        return this;
    }

    /**
     * @param type1 the type1 to set
     * @return
     */
    public AddTarget setType1(boolean type1) {
        this.type1 = type1;
        return this;
    }

    /**
     * @param type2 the type2 to set
     * @return
     */
    public AddTarget setType2(boolean type2) {
        this.type2 = type2;
        return this;
    }

    /**
     * @param type3 the type3 to set
     * @return
     */
    public AddTarget setType3(boolean type3) {
        this.type3 = type3;
        return this;
    }

    /**
     * @param type4 the type4 to set
     * @return
     */
    public AddTarget setType4(boolean type4) {
        this.type4 = type4;
        return this;
    }

    /**
     * @param type5 the type5 to set
     * @return
     */
    public AddTarget setType5(boolean type5) {
        this.type5 = type5;
        return this;
    }

    /**
     * @param type6 the type6 to set
     * @return
     */
    public AddTarget setType6(boolean type6) {
        this.type6 = type6;
        return this;
    }

    /**
     * @param type7 the type7 to set
     * @return
     */
    public AddTarget setType7(boolean type7) {
        this.type7 = type7;
        return this;
    }

    /**
     * @param type8 the type8 to set
     * @return
     */
    public AddTarget setType8(boolean type8) {
        this.type8 = type8;
        return this;
    }

    /**
     * @param type9 the type9 to set
     * @return
     */
    public AddTarget setType9(boolean type9) {
        this.type9 = type9;
        return this;
    }

    /**
     * @param type10 the type10 to set
     * @return
     */
    public AddTarget setType10(boolean type10) {
        this.type10 = type10;
        return this;
    }

    /**
     * setType11 to setType20 follow the same pattern as the first ten: each stores one flag that
     * toJson writes under the matching typeN key.
     */
    public AddTarget setType11(boolean type11) {
        this.type11 = type11;
        return this;
    }

    public AddTarget setType12(boolean type12) {
        this.type12 = type12;
        return this;
    }

    public AddTarget setType13(boolean type13) {
        this.type13 = type13;
        return this;
    }

    public AddTarget setType14(boolean type14) {
        this.type14 = type14;
        return this;
    }

    public AddTarget setType15(boolean type15) {
        this.type15 = type15;
        return this;
    }

    public AddTarget setType16(boolean type16) {
        this.type16 = type16;
        return this;
    }

    public AddTarget setType17(boolean type17) {
        this.type17 = type17;
        return this;
    }

    public AddTarget setType18(boolean type18) {
        this.type18 = type18;
        return this;
    }

    public AddTarget setType19(boolean type19) {
        this.type19 = type19;
        return this;
    }

    public AddTarget setType20(boolean type20) {
        this.type20 = type20;
        return this;
    }

    /**
     * Each setTypeVehicleN fills the field typeNVehicle, which toJson writes under the key
     * typeNVehicle. The method names put the number after Vehicle, while the fields and keys put
     * it before.
     */
    public AddTarget setTypeVehicle1(boolean value) {
        this.type1Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle2(boolean value) {
        this.type2Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle3(boolean value) {
        this.type3Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle4(boolean value) {
        this.type4Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle5(boolean value) {
        this.type5Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle6(boolean value) {
        this.type6Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle7(boolean value) {
        this.type7Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle8(boolean value) {
        this.type8Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle9(boolean value) {
        this.type9Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle10(boolean value) {
        this.type10Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle11(boolean value) {
        this.type11Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle12(boolean value) {
        this.type12Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle13(boolean value) {
        this.type13Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle14(boolean value) {
        this.type14Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle15(boolean value) {
        this.type15Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle16(boolean value) {
        this.type16Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle17(boolean value) {
        this.type17Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle18(boolean value) {
        this.type18Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle19(boolean value) {
        this.type19Vehicle = value;
        return this;
    }
    public AddTarget setTypeVehicle20(boolean value) {
        this.type20Vehicle = value;
        return this;
    }


    /**
     * @param bookAtTime the bookAtTime to set
     * @return
     */
    public AddTarget setBookAtTime(Date bookAtTime) {
        // The reference itself is stored, so any later change to the same Date object changes what
        // toJson formats.
        this.bookAtTime = bookAtTime;
        return this;
    }

    /**
     * @return the remark
     */
    public String getRemark() {
        return remark;
    }

    /**
     * @param remark the remark to set
     * @return
     */
    public AddTarget setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    /**
     * @param preorder the preorder to set
     * @return
     */
    public AddTarget setPreorder(boolean preorder) {
        // Always written under "preorder", and false unless set here.
        this.preorder = preorder;
        return this;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email
     * @return
     */
    public AddTarget setEmail(String email) {
        // Stored as given. Any encryption happens only inside toJson, so getEmail returns the
        // unencrypted value.
        this.email = email;
        return this;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password
     * @return
     */
    public AddTarget setPassword(String password) {
        // Stored as given, like the email. toJson decides whether it is encrypted before it is
        // sent.
        this.password = password;
        return this;
    }


    /**
     * The argument is ignored; the answer depends only on mType.
     */
    @Override
    public String getType(boolean state) {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Keys are filled in a fixed sequence: pickup, counts, option flags, booking data,
        // destination, then the credentials or device branch and the optional unit id. Any String
        // field left null simply drops its key.
        json.put(mAddressTag, address);
        json.put(mLatTag, lat);
        json.put(mLonTag, lon);
        json.put(mNumberOfPeopleTag, numberOfPeople);
        json.put(mNumberOfKidsTag, numberOfKids);

        json.put(mType1, type1);
        json.put(mType2, type2);
        json.put(mType3, type3);
        json.put(mType4, type4);
        json.put(mType5, type5);
        json.put(mType6, type6);
        json.put(mType7, type7);
        json.put(mType8, type8);
        json.put(mType9, type9);
        json.put(mType10, type10);
        json.put(mType11, type11);
        json.put(mType12, type12);
        json.put(mType13, type13);
        json.put(mType14, type14);
        json.put(mType15, type15);
        json.put(mType16, type16);
        json.put(mType17, type17);
        json.put(mType18, type18);
        json.put(mType19, type19);
        json.put(mType20, type20);
        json.put(mType1Vehicle, type1Vehicle);
        json.put(mType2Vehicle, type2Vehicle);
        json.put(mType3Vehicle, type3Vehicle);
        json.put(mType4Vehicle, type4Vehicle);
        json.put(mType5Vehicle, type5Vehicle);
        json.put(mType6Vehicle, type6Vehicle);
        json.put(mType7Vehicle, type7Vehicle);
        json.put(mType8Vehicle, type8Vehicle);
        json.put(mType9Vehicle, type9Vehicle);
        json.put(mType10Vehicle, type10Vehicle);
        json.put(mType11Vehicle, type11Vehicle);
        json.put(mType12Vehicle, type12Vehicle);
        json.put(mType13Vehicle, type13Vehicle);
        json.put(mType14Vehicle, type14Vehicle);
        json.put(mType15Vehicle, type15Vehicle);
        json.put(mType16Vehicle, type16Vehicle);
        json.put(mType17Vehicle, type17Vehicle);
        json.put(mType18Vehicle, type18Vehicle);
        json.put(mType19Vehicle, type19Vehicle);
        json.put(mType20Vehicle, type20Vehicle);
        // The booking time is sent as formatted text from the shared formatter, not as epoch
        // milliseconds.
        json.put(mBookAtTimeTag, formatter.format(bookAtTime));
        json.put(mRemarkTag, remark);
        json.put(mPreorderTag, preorder);

        json.put(mDestinationAddressTag, destinationAddress);
        json.put(mDestinationLatTag, destinationLat);
        json.put(mDestinationLonTag, destinationLon);


        // Anonymous orders identify the device by imei and send no email, password or "order" key.
        // All other orders send both credentials.
        if (enableAnonymousOrders) {
            json.put(mImeiTag, imei);
        } else {
            // When this setting is on, both values go through RijndaelHelper.Encrypt before they
            // are put. Otherwise they are sent as stored.
            if (AppSettings.getEnableRijndaelEncryption()) {
                json.put(mEmailTag, RijndaelHelper.Encrypt(email));
                json.put(mPasswordTag, RijndaelHelper.Encrypt(password));
            } else {
                json.put(mEmailTag, email);
                json.put(mPasswordTag, password);
            }
            // The company flag is checked only at this point, inside the non-anonymous branch.
            if (enableCompanyOrders) {
                json.put("order", companyOrder);
            }
        }

        // An empty id is treated like null, so setUnitId("") removes a forced unit just as null
        // does. After this check, the object goes with the stored context to
        // HelperMethods.mangleJSONWithEkstraCredentials, and the object that call returns is
        // serialised as the message body.
        if (forceOrderOnUnitId != null && forceOrderOnUnitId.length() > 0) {
            json.put(mForceOrderOnUnitIdTag, forceOrderOnUnitId);
        }


        // add the extra credentials using the class helper
        return HelperMethods.mangleJSONWithEkstraCredentials(json, this.context).toString();

    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        // create a new response json and parse the json we got from the
        // server
        AddTargetResponse response = new AddTargetResponse();
        // fromJson runs before the null check, so a null answer is still passed to
        // AddTargetResponse. Only the debug log is skipped for null.
        response.fromJson(json);
        if (json != null)
            Log.d(TAG, " parseResponseFromJson: " + json.toString());
        return response;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        AddTargetResponse response = new AddTargetResponse();
        // Works like the object version: the response parses the array first, and the raw array is
        // logged only when it is non-null.
        response.fromJsonArray(json);
        if (json != null)
            Log.d(TAG, " parseResponseFromJsonArray: " + json.toString());
        return response;
    }


    /**
     * Replaces any earlier unit id. There is no getter, so toJson is its only reader.
     */
    public void setUnitId(String id) {

        forceOrderOnUnitId = id;

    }
}
