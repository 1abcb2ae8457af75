/*
 * Holds the phone number, password, SMS code and account type entered at sign-up, with static
 * helpers that turn a position in the types label array into an Account.Type. getTypeByPos and the
 * types array share one index order, so a list built from getTypes can map its selected position
 * straight to a type.
 */
package app.welvinor.com.welvinor24.net.model;

public class SignupForm {



    public static class Account{
        public enum Type {
            ADMIN,CUSTOMER,EXECUTOR, EMPTY
        }
    }


    private String phoneNumber;
    private String password;
    private String smsCode;
    private Account.Type accountType;

    /**
     * The account type starts as EMPTY rather than null, so getAccountType returns a value even
     * when no type was given.
     */
    public SignupForm(String phoneNumber, String password, String smsCode) {
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.smsCode = smsCode;
        accountType = Account.Type.EMPTY;
    }

    public SignupForm(String phoneNumber, String password, String smsCode, Account.Type accountType) {
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.smsCode = smsCode;
        this.accountType = accountType;
    }

    /**
     * Position 0 gives EXECUTOR and 1 gives CUSTOMER; any other position, negative ones included,
     * falls through to the CUSTOMER default set before the switch.
     */
    public static Account.Type getTypeByPos(int pos){
        Account.Type type = Account.Type.CUSTOMER;
        switch (pos){
            case 0:{
                type = Account.Type.EXECUTOR;
                break;
            }
            case 1:{
                type = Account.Type.CUSTOMER;
                break;
            }
        }

        return type;
    }


    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public Account.Type getAccountType() {
        return accountType;
    }

    public void setAccountType(Account.Type accountType) {
        this.accountType = accountType;
    }

    /**
     * Index 0 labels EXECUTOR and index 1 labels CUSTOMER, matching getTypeByPos; getTypes hands
     * out this array itself, so a caller that edits it changes it for every later caller.
     */
    static   String[] types = new String[]{
            "Исполнитель",
            "Заказчик"
    };



    public static String[] getTypes() {
        return types;
    }
}
