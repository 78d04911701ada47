/*
 * Declares conversion of a decimal number given as text, together with a scale argument also given
 * as text, to an int or to its string form.
 */
package com.huawei.rest.service;

public interface ScaledNumberService {

    int doubleStrToInt(String strDouble, String scaled);

    String doubleStrToIntStr(String strDouble, String scaled);
}
