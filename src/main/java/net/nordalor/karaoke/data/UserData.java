/*
 * Holds one account's type, ID, password, email, phone number, thumbnail path and nickname as
 * mutable strings, and is Serializable so instances can be written out whole. The constructors
 * fill the fields they take and set the other fields, apart from the account type, to empty
 * strings. The setters replace single fields, and Clone makes a separate instance with the same
 * values.
 */
package net.nordalor.karaoke.data;

import java.io.Serializable;

public class UserData implements Serializable {
    private String mAccountType;
    private String mID;
    private String mPassword;
    private String mEmail;
    private String mPhoneNumber;
    private String mThumbnailPath;
    private String mNickName;

    /**
     * The account type is left null here, as in the four- and five-argument constructors; only the
     * two-argument constructor and those that take an account type give it a value.
     */
    public UserData() {
        mID = "";
        mPassword = "";
        mEmail = "";
        mPhoneNumber = "";
        mThumbnailPath = "";
        mNickName = "";
    }

    public UserData(String id, String password) {
        // The two-argument form fixes the account type to "ezok".
        mAccountType = "ezok";
        mID = id;
        mPassword = password;
        mEmail = "";
        mPhoneNumber = "";
        mThumbnailPath = "";
        mNickName = "";
    }

    public UserData(String accountType, String id, String password) {
        mAccountType = accountType;
        mID = id;
        mPassword = password;
        mEmail = "";
        mPhoneNumber = "";
        mThumbnailPath = "";
        mNickName = "";
    }

    public UserData(String id, String password, String email, String phoneNumber) {
        mID = id;
        mPassword = password;
        mEmail = email;
        mPhoneNumber = phoneNumber;
        mThumbnailPath = "";
        mNickName = "";
    }

    public UserData(String id, String password, String email, String phoneNumber, String thumbnailPath) {
        mID = id;
        mPassword = password;
        mEmail = email;
        mPhoneNumber = phoneNumber;
        mThumbnailPath = thumbnailPath;
        mNickName = "";
    }

    public UserData(String accountType, String id, String password, String email, String phoneNumber, String thumbnailPath, String nickName) {
        mAccountType = accountType;
        mID = id;
        mPassword = password;
        mEmail = email;
        mPhoneNumber = phoneNumber;
        mThumbnailPath = thumbnailPath;
        mNickName = nickName;
    }

    public void SetAccountType(String accountType) {
        mAccountType = accountType;
    }

    public void SetID(String id) {
        mID = id;
    }

    public void SetPassword(String password) {
        mPassword = password;
    }

    public void SetEmail(String email) {
        mEmail = email;
    }

    public void SetPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public void SetThumbnailPath(String thumbnailPath) {
        mThumbnailPath = thumbnailPath;
    }

    public void SetNickName(String nickname) {
        mNickName = nickname;
    }

    public String GetAccountType() {
        return mAccountType;
    }

    public String GetID() {
        return mID;
    }

    public String GetPassword() {
        return mPassword;
    }

    public String GetEmail() {
        return mEmail;
    }

    public String GetPhoneNumber() {
        return mPhoneNumber;
    }

    public String GetThumbnailPath() {
        return mThumbnailPath;
    }

    public String GetNickName() {
        return mNickName;
    }

    /**
     * Goes through the seven-argument constructor so every field, including a null account type,
     * is carried over. The strings are shared, which is harmless since Java strings are immutable,
     * and later setters on either copy leave the other unchanged.
     */
    public UserData Clone() {
        return new UserData(mAccountType, mID, mPassword, mEmail, mPhoneNumber, mThumbnailPath, mNickName);
    }
}
