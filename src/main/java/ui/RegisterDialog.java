/*
 * Sets RequestDialog up for registration: a number, then a free-text name, sent under the register
 * service code, with the charge read from regCharge.
 */
package ui;

import android.text.InputType;

import sam.technology.dtuserapp.ServiceCodes;
import sam.technology.shahalam.R;

/** Asks the server to register a new user under the "parent" argument's account. */
public class RegisterDialog extends RequestDialog {
    public RegisterDialog() {
        super(R.string.register, "New user's number", "New user's name", InputType.TYPE_CLASS_TEXT,
                ServiceCodes.Register_Code.getCode(), "regCharge");
    }
}
