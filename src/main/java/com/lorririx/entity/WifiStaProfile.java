/*
 * Declares no fields or methods; instances carry only what Object provides.
 */
package com.lorririx.entity;

public class WifiStaProfile {

}
