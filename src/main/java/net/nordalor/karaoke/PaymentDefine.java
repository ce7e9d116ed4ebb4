/*
 * Holds fixed string codes for payment methods, plus the URI scheme and package name of one
 * payment app. Callers must match these exact strings.
 */
package net.nordalor.karaoke;

/*********************************************************************************
 *
 * Payment type and parameter define
 *
 *********************************************************************************/
public class PaymentDefine {
    // Ticket type
    public final static String PAYMENT_TYPE_PROMPT_PAY = "3";
    /**
     * Type codes are digit strings, so compare them with equals, not as numbers.
     */
    public final static String PAYMENT_TYPE_LINE_PAY = "4";
    public final static String PAYMENT_TYPE_WECHAT_PAY = "5";
    public final static String PAYMENT_TYPE_CREDIT_CARD = "6";

    // Scheme, Package Name
    public final static String SCHEME_LINE_PAY = "line://pay/payment/";
    public final static String PACKAGE_NAME_LINE_PAY = "jp.naver.line.android";
}
