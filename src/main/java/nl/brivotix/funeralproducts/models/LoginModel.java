/*
 * Builds the login request body from name, company and a SHA-512 hash of the password, serialized
 * by Gson under the login_name, login_pswd and login_company keys. The constructor hashes the
 * plain password at once, so the object only ever holds the hash.
 */
package nl.brivotix.funeralproducts.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import nl.brivotix.funeralproducts.utils.EncryptionHelper;

public class LoginModel {

    @SerializedName("login_name")
    String name;

    @SerializedName("login_pswd")
    String password;

    @SerializedName("login_company")
    String company;

    public LoginModel(String name, String plainTextPassword, String company){
        this.name = name;
        this.password = EncryptionHelper.encryptSHA512(plainTextPassword);
        this.company = company;
    }

    public JsonObject toJsonObject() {
        Gson gson = new Gson();
        JsonElement jsonElement = gson.toJsonTree(this);

        return jsonElement.getAsJsonObject();
    }
}
