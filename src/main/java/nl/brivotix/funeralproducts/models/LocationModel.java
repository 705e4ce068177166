/*
 * Holds one location as read from JSON and stored locally. Gson fills the package-private fields
 * by reflection, using the @SerializedName keys, and extending SugarRecord lets the Sugar ORM
 * library save and load the location as a table row. LocationAdapter identifies locations by
 * locationId.
 */
package nl.brivotix.funeralproducts.models;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

public class LocationModel extends SugarRecord {

    /**
     * A plain int, so a missing "location_id" key leaves it at 0.
     */
    @SerializedName("location_id")
    int locationId;

    @SerializedName("name")
    String name;

    @SerializedName("address")
    String address;

    @SerializedName("zipcode")
    String zipCode;

    @SerializedName("city")
    String city;

    public int getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }
}
