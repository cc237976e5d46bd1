/*
 * Holds the fixed strings of the SMS balance exchange. toString returns the same string as
 * getCode, so a constant can be concatenated straight into a message.
 */
package sam.technology.dtuserapp;

/**
 * The balance request sent by SMS, and the text around the amount in the server's reply, as in
 * "Your balance is 500 Tk".
 */
enum BalanceSmsCodes {
    Balance_Code("BAL"),
    Balance_Message_Start("Your balance is "),
    Balance_Message_End(" Tk");

    private final String code;

    BalanceSmsCodes(String code) {
        this.code = code;
    }

    String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
