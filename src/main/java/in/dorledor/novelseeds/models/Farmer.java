/*
 * Plain data holder for one farmer's profile: an id, name, city, phone, email and picture URL,
 * each read and written through a matching getter and setter. There is no declared constructor, so
 * instances come from the default no-argument constructor and are filled in field by field.
 */
package in.dorledor.novelseeds.models;

public class Farmer {
    /**
     * All six fields are package-private Strings with no defaults, so each stays null until its
     * setter runs, and classes in this package can also touch them directly.
     */
    String farmer_uid,farmer_name,farmer_city,farmer_phone,farmer_email,farmer_profPicUrl;

    public String getFarmer_uid() {
        return farmer_uid;
    }

    public void setFarmer_uid(String farmer_uid) {
        this.farmer_uid = farmer_uid;
    }

    public String getFarmer_name() {
        return farmer_name;
    }

    public void setFarmer_name(String farmer_name) {
        this.farmer_name = farmer_name;
    }

    public String getFarmer_city() {
        return farmer_city;
    }

    public void setFarmer_city(String farmer_city) {
        this.farmer_city = farmer_city;
    }

    public String getFarmer_email() {
        return farmer_email;
    }

    public void setFarmer_email(String farmer_email) {
        this.farmer_email = farmer_email;
    }

    public String getFarmer_phone() {
        return farmer_phone;
    }

    public void setFarmer_phone(String farmer_phone) {
        this.farmer_phone = farmer_phone;
    }

    public String getFarmer_profPicUrl() {
        return farmer_profPicUrl;
    }

    public void setFarmer_profPicUrl(String farmer_profPicUrl) {
        this.farmer_profPicUrl = farmer_profPicUrl;
    }
}
