/*
 * Sets RequestDialog up for transfers: a receiver number, then a numeric amount, sent under the
 * transfer service code, with the charge read from ftCharge.
 */
package ui;

import android.text.InputType;

import sam.technology.dtuserapp.ServiceCodes;
import sam.technology.shahalam.R;

/** Asks the server to transfer balance from the "parent" argument's account to a number. */
public class TransferDialog extends RequestDialog {
    public TransferDialog() {
        super(R.string.transfer, "Receiver's number", "Amount", InputType.TYPE_CLASS_NUMBER,
                ServiceCodes.Transfer_Code.getCode(), "ftCharge");
    }
}
