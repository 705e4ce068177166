/*
 * Holds one case that is persisted locally through Sugar ORM and serialized by Gson under the
 * server's JSON keys. Boolean flags are kept as 0/1 ints. The getters turn them back into booleans
 * with a greater-than-zero test, so any positive stored value reads as true.
 */
package nl.brivotix.funeralproducts.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

public class CaseModel extends SugarRecord {

    @SerializedName("case_reference_nr")
    String referenceNumber;

    /**
     * 1 when setIsMale(true) was called, otherwise 0; Gson writes it as the number under key male.
     */
    @SerializedName("male")
    int isMale;

    @SerializedName("firstname")
    String firstName;

    @SerializedName("lastname")
    String lastName;

    @SerializedName("date_of_birth")
    String dateOfBirth;

    @SerializedName("date_of_decease")
    String dateOfDecease;

    /**
     * Stored as an int so that CaseService can select new cases by matching this column against
     * "1"; it is sent as newie.
     */
    @SerializedName("newie")
    int isNew;

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setIsMale(boolean male) {
        isMale = male ? 1 : 0;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDateOfDecease(String dateOfDecease) {
        this.dateOfDecease = dateOfDecease;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew ? 1 : 0;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public boolean isMale() {
        return isMale > 0;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDateOfDecease() {
        return dateOfDecease;
    }

    public boolean isNew() {
        return isNew > 0;
    }

    /**
     * Gson includes the inherited Sugar id field, so it is removed here to keep the local database
     * key out of the payload that CaseService uploads, leaving only the seven case keys.
     */
    public JsonObject toJsonObject() {
        JsonObject jsonObject = new Gson().toJsonTree(this).getAsJsonObject();
        jsonObject.remove("id");
        return jsonObject;
    }
}
