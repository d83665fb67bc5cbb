package com.veldaren.rocketl.customcontent.productivity.email.vo;

/** A recipient from the phone's contacts: its address with the contact's name and photo. */
public class Contact extends Recipient {
    private final String id;
    private final String name;
    private final String photoUri;

    public Contact(String id, String name, String address, String photoUri) {
        super(address);
        this.id = id;
        this.name = name;
        this.photoUri = photoUri;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    @Override
    public String toString() {
        return name == null ? getValue() : name + " " + getValue();
    }
}
