/*
 * Holds the customer's personal data as plain strings: name, street, city, email, phone and birth;
 * no setter checks or converts its input.
 */
package de.obretia.getsmart.base.data;

public class User {

    private String uname;
    private String street;
    private String city;
    private String email;
    private String phone;
    /**
     * Kept as the text it is given; nothing here parses it as a date.
     */
    private String birth;

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }
}
