/*
 * Holds an accreditation's number, name and expiry date read from JSON, and leaves each field null
 * when its key is absent or JSON null.
 */
package com.belronix.barlinka.ewd.data.rules;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

import com.belronix.barlinka.breach.DateUtils;

public class AccreditationDetails
{
    private String accreditationNumber;
    private Date expiryDate;
    private String name;
    private DateUtils dateParser = new DateUtils();

    public AccreditationDetails(JSONObject obj) throws ParseException
    {
        if (!obj.isNull("accreditationNumber"))
            this.accreditationNumber = obj.optString("accreditationNumber");

        // The static DateUtils.parseDate parses the expiry string, and its ParseException
        // propagates out of the constructor.
        if (!obj.isNull("expiryDate"))
            this.expiryDate = DateUtils.parseDate(obj.optString("expiryDate"));

        if (!obj.isNull("name"))
            this.name = obj.optString("name");

    }
}
