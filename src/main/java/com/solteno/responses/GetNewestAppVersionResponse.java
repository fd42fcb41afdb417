package com.solteno.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest published version code of the app and the file name of its package on the server.
 */
public class GetNewestAppVersionResponse extends LoginResponse
{
    private static final String mVersionCodeTag = "VersionCode";
    private static final String mFileNameTag = "FileName";

    public int VersionCode;
    public String FileName;

    public GetNewestAppVersionResponse() {
    }

    @Override
    public void fromJson(JSONObject obj) {

        super.fromJson(obj);

        if (response == 0)
        {
            try {
                VersionCode = obj.getInt(mVersionCodeTag);
                FileName = obj.getString(mFileNameTag);
            } catch (JSONException e) {
                response = 3;
            }
        }
    }
}
