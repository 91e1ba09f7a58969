/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenladex.client;

public class DataBindingTriggerClass {
}
