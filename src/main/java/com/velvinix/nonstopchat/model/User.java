/*
 * Four profile strings, set once by the constructor, with no getter or setter in this class.
 */
package com.velvinix.nonstopchat.model;

/**
 * A user's profile as it stands under users/<uid>.
 */
public class User {

    private String username;
    private String email;
    private String gender;
    private String profileImageUrl;

    public User(String username, String email, String gender, String profileImageUrl) {
        this.username = username;
        this.email = email;
        this.gender = gender;
        this.profileImageUrl = profileImageUrl;
    }
}
