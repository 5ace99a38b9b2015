/*
 * Carries a user's profile, matching preferences, two locations, like and boom counters and
 * linked-account data as one Gson-mapped, Java-serialisable record, with each field bound by
 * @SerializedName to the JSON key beside it. Several fields start with preset values that neither
 * full constructor touches, so every construction path yields the same gender, preference,
 * age-range, distance and empty-string defaults. The two full constructors fill different subsets:
 * one sets the gender code, city and personal details, the other sets email and phone. uid,
 * loginType and firebaseToken have getters but no setters, so they are fixed once the object is
 * built.
 */
package com.beltarel.romin.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserData implements Serializable {

    @Expose
    @SerializedName("uid")
    private String uid;
    @Expose
    @SerializedName("username")
    private String username;
    @Expose
    @SerializedName("loginType")
    private String loginType;
    @Expose
    @SerializedName("firebase_token")
    private String firebaseToken;
    /**
     * Has no getter or setter, so it keeps this value unless deserialisation replaces it.
     * setGenderCode and the first full constructor change only genderCode, and nothing here keeps
     * the two in step.
     */
    @Expose
    @SerializedName("gender")
    private String gender = "Male";
    /**
     * Left at 0 by the no-argument and email/phone constructors. Only the other full constructor
     * and setGenderCode assign it.
     */
    @Expose
    @SerializedName("genderCode")
    private int genderCode = 0;
    /**
     * Like gender, this has no accessors. preferencesCode below changes through its own setter,
     * independently of this string.
     */
    @Expose
    @SerializedName("preferences")
    private String preferences = "MF";
    @Expose
    @SerializedName("preferencesCode")
    private String preferencesCode = "01";
    /**
     * Gson skips null fields by default, so starting at "" rather than null makes a fresh object
     * emit this key.
     */
    @Expose
    @SerializedName("viewed_user")
    private String viewedUser = "";
    /**
     * Age bounds start at 18 and 51. The setters accept any int, so nothing here stops a minimum
     * above the maximum or a negative value.
     */
    @Expose
    @SerializedName("min_age_preference")
    private int minAgePreference = 18;
    @Expose
    @SerializedName("max_age_preference")
    private int maxAgePreference = 51;
    /**
     * Starts at 100 and, like the age bounds, is stored without range checks.
     */
    @Expose
    @SerializedName("distance_preference")
    private int distancePreference = 100;
    /**
     * Starts as "" for the same reason as viewedUser; setting it to null brings back Gson's
     * default omission of the key.
     */
    @Expose
    @SerializedName("view_permission_granted")
    private String viewPermissionGranted = "";
    @Expose
    @SerializedName("birthday")
    private String birthday;
    @Expose
    @SerializedName("aboutme")
    private String aboutme;
    @Expose
    @SerializedName("city")
    private String city;

    @Expose
    @SerializedName("religion")
    private String religion;
    @SerializedName("language")
    @Expose
    private String language;

    @Expose
    @SerializedName("ethnic")
    private String ethnic;
    /**
     * Booleans and numbers without initializers start at false or 0. Because Gson builds through
     * the no-argument constructor, they stay there when their key is absent.
     */
    @Expose
    @SerializedName("incognitoOn")
    private boolean incognitoOn;
    @Expose
    @SerializedName("profile_set")
    private boolean profileAlreadySet;
    /**
     * Stored as a plain int, and no code in this class converts it to or from PREMIUMTYPE, whose
     * ordinals run NORMAL 0, VIP1 1, VIP3 2, VIP6 3, VVIP 4.
     */
    @Expose
    @SerializedName("premiumType")
    private int premiumType;

    @Expose
    @SerializedName("ProfileURL")
    private String profileURL;

    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("phone")
    private String phone;

    /**
     * The current and selected coordinate pairs are kept apart, each with its own setters, and
     * selectedLocationName is set separately. Updating one pair never moves the other or renames
     * the location.
     */
    @Expose
    @SerializedName("current_lat")
    private double currentLat;
    @Expose
    @SerializedName("current_lng")
    private double currentLng;
    @Expose
    @SerializedName("selected_location_name")
    private String selectedLocationName;
    @Expose
    @SerializedName("selected_lat")
    private double selectedLat;
    @Expose
    @SerializedName("selected_lng")
    private double selectedLng;
    /**
     * The class only stores these counters and reset times, with no arithmetic or reset logic. A
     * count and its matching reset time therefore change only when a caller sets each one.
     */
    @Expose
    @SerializedName("number_of_hearts_remaining")
    private int numberOfHeartsRemaining;
    @Expose
    @SerializedName("last_login_time")
    private long lastLoginTime;
    @Expose
    @SerializedName("per_pending_likes")
    private int perPendingLikes;
    @Expose
    @SerializedName("per_pending_boom")
    private int perPendingBoom;
    @Expose
    @SerializedName("likes_last_reset_time")
    private long likesLastResetTime;
    @Expose
    @SerializedName("boom_last_reset_time")
    private long boomLastResetTime;
    @Expose
    @SerializedName("fakeProfile")
    private boolean fakeProfile;

    @Expose
    @SerializedName("work")
    private String work;
    @Expose
    @SerializedName("education")
    private String education;

    @Expose
    @SerializedName("instagram_token")
    private String instagramToken;

    @Expose
    @SerializedName("instagram_followers_count")
    private int instagramFollowersCount;

    @Expose
    @SerializedName("facebook_followers_count")
    private int facebookFollowersCount;

    @Expose
    @SerializedName("linkedin_verified")
    private boolean isLinkedInVerified;

    /**
     * Leaves every field at its initializer or Java default, so the preset preferences survive
     * deserialising JSON that lacks those keys.
     */
    public UserData() {
    }

    /**
     * Fills identity, gender code, city, religion, language, ethnic, incognito and premium fields.
     * Email, phone, locations, counters and linked-account data stay null, 0 or false.
     */
    public UserData(String uid, String username, String loginType, String firebaseToken, int genderCode, String birthday, String aboutme,
                    String city, String religion, String language, String ethnic, boolean incognitoOn,
                    boolean profileAlreadySet, int premiumType, String profileURL) {
        this.uid = uid;
        this.username = username;
        this.loginType = loginType;
        this.firebaseToken = firebaseToken;
        this.genderCode = genderCode;
        this.birthday = birthday;
        this.aboutme = aboutme;
        this.city = city;
        this.religion = religion;
        this.language = language;
        this.ethnic = ethnic;
        this.incognitoOn = incognitoOn;
        this.profileAlreadySet = profileAlreadySet;
        this.premiumType = premiumType;
        this.profileURL = profileURL;
    }

    /**
     * Fills identity plus email and phone. genderCode stays 0, city, religion, language and ethnic
     * stay null and incognitoOn stays false until the matching setters are called.
     */
    public UserData(String uid, String username, String loginType, String email, String phone, String birthday, String aboutme,
                    String firebaseToken, boolean profileAlreadySet, int premiumType, String profileURL) {
        this.uid = uid;
        this.username = username;
        this.loginType = loginType;
        this.email = email;
        this.phone = phone;
        this.birthday = birthday;
        this.aboutme = aboutme;
        this.firebaseToken = firebaseToken;
        this.profileAlreadySet = profileAlreadySet;
        this.premiumType = premiumType;
        this.profileURL = profileURL;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public int getGenderCode() {
        return genderCode;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAboutme() {
        return aboutme;
    }

    public String getCity() {
        return city;
    }

    public String getReligion() {
        return religion;
    }

    public String getLanguage() {
        return language;
    }

    public String getEthnic() {
        return ethnic;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public int getPremiumType() {
        return premiumType;
    }

    public String getLoginType() {
        return loginType;
    }

    public boolean isIncognitoOn() {
        return incognitoOn;
    }

    public boolean isProfileAlreadySet() {
        return profileAlreadySet;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setAboutme(String aboutme) {
        this.aboutme = aboutme;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setReligion(String religion) {
        this.religion = religion;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setEthnic(String ethnic) {
        this.ethnic = ethnic;
    }

    public void setIncognitoOn(boolean incognitoOn) {
        this.incognitoOn = incognitoOn;
    }

    public void setProfileAlreadySet(boolean profileAlreadySet) {
        this.profileAlreadySet = profileAlreadySet;
    }

    public void setPremiumType(int premiumType) {
        this.premiumType = premiumType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public void setProfileURL(String profileURL) {
        this.profileURL = profileURL;
    }

    public double getSelectedLng() {
        return selectedLng;
    }

    public void setSelectedLng(double selectedLng) {
        this.selectedLng = selectedLng;
    }

    public double getSelectedLat() {
        return selectedLat;
    }

    public void setSelectedLat(double selectedLat) {
        this.selectedLat = selectedLat;
    }

    public double getCurrentLng() {
        return currentLng;
    }

    public void setCurrentLng(double currentLng) {
        this.currentLng = currentLng;
    }

    public double getCurrentLat() {
        return currentLat;
    }

    public void setCurrentLat(double currentLat) {
        this.currentLat = currentLat;
    }

    public void setSelectedLocationName(String selectedLocationName) {
        this.selectedLocationName = selectedLocationName;
    }

    public String getSelectedLocationName() {
        return selectedLocationName;
    }

    public int getNumberOfHeartsRemaining() {
        return numberOfHeartsRemaining;
    }

    public void setNumberOfHeartsRemaining(int numberOfHeartsRemaining) {
        this.numberOfHeartsRemaining = numberOfHeartsRemaining;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public int getPerPendingLikes() {
        return perPendingLikes;
    }

    public void setPerPendingLikes(int perPendingLikes) {
        this.perPendingLikes = perPendingLikes;
    }

    public int getPerPendingBoom() {
        return perPendingBoom;
    }

    public void setPerPendingBoom(int perPendingBoom) {
        this.perPendingBoom = perPendingBoom;
    }

    public long getLikesLastResetTime() {
        return likesLastResetTime;
    }

    public void setLikesLastResetTime(long likesLastResetTime) {
        this.likesLastResetTime = likesLastResetTime;
    }

    public long getBoomLastResetTime() {
        return boomLastResetTime;
    }

    public void setBoomLastResetTime(long boomLastResetTime) {
        this.boomLastResetTime = boomLastResetTime;
    }

    public boolean isFakeProfile() {
        return fakeProfile;
    }

    public void setFakeProfile(boolean fakeProfile) {
        this.fakeProfile = fakeProfile;
    }

    public String getViewedUser() {
        return viewedUser;
    }

    public void setViewedUser(String viewedUser) {
        this.viewedUser = viewedUser;
    }

    public int getMinAgePreference() {
        return minAgePreference;
    }

    public void setMinAgePreference(int minAgePreference) {
        this.minAgePreference = minAgePreference;
    }

    public int getMaxAgePreference() {
        return maxAgePreference;
    }

    public void setMaxAgePreference(int maxAgePreference) {
        this.maxAgePreference = maxAgePreference;
    }

    public String getPreferencesCode() {
        return preferencesCode;
    }

    public void setPreferencesCode(String preferencesCode) {
        this.preferencesCode = preferencesCode;
    }

    public void setGenderCode(int genderCode) {
        this.genderCode = genderCode;
    }

    public int getDistancePreference() {
        return distancePreference;
    }

    public void setDistancePreference(int distancePreference) {
        this.distancePreference = distancePreference;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getInstagramToken() {
        return instagramToken;
    }

    public void setInstagramToken(String instagramToken) {
        this.instagramToken = instagramToken;
    }

    public int getInstagramFollowersCount() {
        return instagramFollowersCount;
    }

    public void setInstagramFollowersCount(int instagramFollowersCount) {
        this.instagramFollowersCount = instagramFollowersCount;
    }

    public int getFacebookFollowersCount() {
        return facebookFollowersCount;
    }

    public void setFacebookFollowersCount(int facebookFollowersCount) {
        this.facebookFollowersCount = facebookFollowersCount;
    }

    public enum PREMIUMTYPE {
        NORMAL, VIP1, VIP3, VIP6, VVIP
    }

    public boolean isLinkedInVerified() {
        return isLinkedInVerified;
    }

    /**
     * The parameter drops the "is" prefix, so this plain assignment targets the field without
     * needing this.
     */
    public void setLinkedInVerified(boolean linkedInVerified) {
        isLinkedInVerified = linkedInVerified;
    }

    public String getViewPermissionGranted() {
        return viewPermissionGranted;
    }

    /**
     * Accepts null, which replaces the empty-string default and leads Gson to omit the key unless
     * nulls are serialised.
     */
    public void setViewPermissionGranted(String viewPermissionGranted) {
        this.viewPermissionGranted = viewPermissionGranted;
    }
}
