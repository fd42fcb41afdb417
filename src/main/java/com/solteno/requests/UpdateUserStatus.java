/*
 * Builds a profile update that names the account by its old e-mail and password and carries the
 * new values alongside. Every setter except the language one returns this for chaining. toJson
 * writes the eight fields as one flat object, and the object reply goes to a new
 * UpdateUserStatusResponse.
 */
package com.solteno.requests;

import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateUserStatusResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the profile of the account named by the old e-mail and password; the new e-mail and
 * password replace them (callers send the old values again to keep them).
 */
public class UpdateUserStatus implements TaxiMessage
{
    private static final String mOldEmailTag = "oldEmail";
    private static final String mOldPasswordTag = "oldPassword";
    private static final String mNameTag = "name";
    private static final String mSurnameTag = "surname";
    private static final String mPhoneTag = "phone";
    /**
     * newEmail and newPassword are separate keys from oldEmail and oldPassword. This class never
     * fills a new value from the old one, so a null new field is simply left out of the body.
     */
    private static final String mNewEmailTag = "newEmail";
    private static final String mNewPasswordTag = "newPassword";
    private static final String mIso3LanguageTag = "iso3Language";

    private String oldEmail;
    private String oldPassword;
    private String name;
    private String surname;
    private String phone;
    private String newEmail;
    private String newPassword;
    private String iso3Language;

    /**
     * The seven chainable setters only store their argument; none of them checks it.
     */
    public UpdateUserStatus setOldEmail(String oldEmail)
    {
        this.oldEmail = oldEmail;
        return this;
    }

    public UpdateUserStatus setOldPassword(String oldPassword)
    {
        this.oldPassword = oldPassword;
        return this;
    }

    public UpdateUserStatus setName(String name)
    {
        this.name = name;
        return this;
    }

    public UpdateUserStatus setSurname(String surname)
    {
        this.surname = surname;
        return this;
    }

    public UpdateUserStatus setPhone(String phone)
    {
        this.phone = phone;
        return this;
    }

    public UpdateUserStatus setNewEmail(String newEmail)
    {
        this.newEmail = newEmail;
        return this;
    }

    public UpdateUserStatus setNewPassword(String newPassword)
    {
        this.newPassword = newPassword;
        return this;
    }

    /**
     * Returns nothing, so it is called apart from a setter chain or at its end.
     */
    public void setIso3Language(String iso3Language)
    {
        this.iso3Language = iso3Language;
    }

    @Override
    public String getType(boolean state)
    {
        return "UpdateUserStatus";
    }

    @Override
    public String toJson() throws JSONException
    {
        JSONObject obj = new JSONObject();

        // Null fields are left out, since org.json drops a key whose value is null.
        obj.put(mOldEmailTag, oldEmail);
        obj.put(mOldPasswordTag, oldPassword);
        obj.put(mNameTag, name);
        obj.put(mSurnameTag, surname);
        obj.put(mPhoneTag, phone);
        obj.put(mNewEmailTag, newEmail);
        obj.put(mNewPasswordTag, newPassword);
        obj.put(mIso3LanguageTag, iso3Language);

        return obj.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject obj)
    {
        UpdateUserStatusResponse res = new UpdateUserStatusResponse();
        res.fromJson(obj);
        return res;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray arr)
    {
        // The array form is not parsed and gives null.
        return null;
    }
}
