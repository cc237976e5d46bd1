/*
 * Pairs each service constant with the short code string that a request carries. The string is
 * fixed at declaration and returned unchanged by getCode.
 */
package sam.technology.dtuserapp;

/** Request codes of the mobile-banking, bill-pay and account services. */
public enum ServiceCodes {
    Bkash_Code("BK"),
    Nagad_Code("NG"),
    Rocket_Code("RK"),
    BPDB_Pre_Code("BPDBPRE"),
    BPDB_Pos_Code("BPDBPOS"),
    Palli_Post_Code("PBS"),
    Akash_DTH_Code("AKASH"),
    DESCO("DESCO"),
    Register_Code("REG"),
    Transfer_Code("FT");

    private final String code;

    ServiceCodes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
