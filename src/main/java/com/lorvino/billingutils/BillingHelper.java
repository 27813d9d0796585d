/*
 * Empty public class with no fields or methods.
 */
package com.lorvino.billingutils;

public class BillingHelper {
}
