/*
 * Declares a class whose body is empty.
 */
package net.telrenor.data.products;

public class ProductUtility {
}
