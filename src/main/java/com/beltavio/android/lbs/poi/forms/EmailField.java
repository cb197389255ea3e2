package com.beltavio.android.lbs.poi.forms;

/**
 * A form field holding an e-mail address: the recipient (to) or the reply address (replyTo) of a form sent by mail.
 */
public class EmailField extends AbstractFormField {
}
