// Stand-in for the Facebook SDK (plain local sign-in, no Facebook service): the logged-in profile.
package com.facebook;

public class Profile {
    private static Profile currentProfile;
    private final String name;

    Profile(String name) {
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getName() {
        return name;
    }
}
