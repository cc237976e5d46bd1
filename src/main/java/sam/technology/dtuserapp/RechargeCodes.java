/*
 * Maps each operator constant to the short code string it stands for, returned by getValue.
 * PostPaid_Extention holds the postpaid marker rather than an operator code.
 */
package sam.technology.dtuserapp;

/** Operator codes of the recharge request, and the suffix that marks a postpaid number. */
enum RechargeCodes {
    GP_Code("GP"),
    BL_Code("BL"),
    RB_Code("RB"),
    AT_Code("AT"),
    TT_Code("TT"),
    SK_Code("SK"),
    PostPaid_Extention("P");

    private final String value;

    RechargeCodes(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }
}
