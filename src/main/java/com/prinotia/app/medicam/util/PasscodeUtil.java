package com.prinotia.app.medicam.util;

/**
 * The dealer passcode gate for switching a camera's connection mode. The passcode scheme is not
 * part of this project, so no passcode is accepted.
 */
public class PasscodeUtil
{
    public static boolean isValid(String passcode)
    {
        return false;
    }
}
