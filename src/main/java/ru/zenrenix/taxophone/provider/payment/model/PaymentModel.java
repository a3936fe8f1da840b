/*
 * Empty marker type shared by CardPaymentRequest and SavedCard; it declares no methods.
 */
package ru.zenrenix.taxophone.provider.payment.model;

public interface PaymentModel {

}
